/*
 * Binds document materials to rows showing the file name, size, creation date and an icon chosen
 * by file extension. Send and menu taps are reported as child clicks.
 */
package com.calvonia.classroom.adapter

import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.classroom.model.MaterialInfo
import com.calvonia.util.formatTimestamp
import com.calvonia.util.loadSimpleImage

class MaterialFileAdapter(dataList: ArrayList<MaterialInfo.Material>) : BaseQuickAdapter<MaterialInfo.Material, BaseViewHolder>(R.layout.classroom_item_material_files, dataList) {
    override fun convert(holder: BaseViewHolder?, item: MaterialInfo.Material?) {
        bindFile(holder, item)
    }


    protected fun bindFile(holder: BaseViewHolder?, material: MaterialInfo.Material?) {

        if (holder == null) {
            return
        }

        // The size value is printed as is with an "M" suffix. The creation timestamp is converted
        // to Double and formatted as yyyy-MM-dd.
        holder.setText(com.shifang.edu.R.id.tv_title, material?.content?.doc_name)
                ?.setText(R.id.tv_size, material?.content?.doc_size.toString() + "M")
                ?.setText(R.id.tv_date, material?.let { formatTimestamp(it.create_timestamp.toDouble(), "yyyy-MM-dd") }.toString())
                ?.addOnClickListener(R.id.tv_send, R.id.iv_menu)
                ?.getView<ImageView>(R.id.iv_icon)
                ?.let {
                    // A result of -1 skips loading and clears the icon view.
                    getFileIconRes(material?.content?.doc_ext).let { res ->
                        if (-1 != res) {
                            // The icon resource is passed as the placeholder of loadSimpleImage,
                            // with no image URL given.
                            it.loadSimpleImage(placeholder = res)
                        } else {
                            it.setImageDrawable(null)
                        }
                    }
                }
    }

    private fun getFileIconRes(docExt: String?): Int {
        // Matching is exact and case-sensitive, so only the eight lowercase extensions map to
        // icons. For example, "pdf" maps to the PDF icon, while "PDF" or a null extension returns
        // -1.
        return when (docExt) {
            "doc" -> {
                R.drawable.ic_doc_file_classroom
            }
            "pdf" -> {
                R.drawable.ic_pdf_file_classroom
            }
            "ppt" -> {
                R.drawable.ic_ppt_file_classroom
            }
            "txt" -> {
                R.drawable.ic_txt_file_classroom
            }
            "xls" -> {
                R.drawable.ic_xls_file_classroom
            }
            "docx" -> {
                R.drawable.ic_docx_file_classroom
            }
            "pptx" -> {
                R.drawable.ic_pptx_file_classroom
            }
            "xlsx" -> {
                R.drawable.ic_xlsx_file_classroom
            }
            else -> -1
        }
    }
}
