/*
 * Lists materials by their question text with send and menu buttons, and replaceMaterial swaps a
 * single updated item in place.
 */
package com.calvonia.classroom.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.classroom.model.MaterialInfo

class MaterialChoiceAdapter(dataList: ArrayList<MaterialInfo.Material?>) : BaseQuickAdapter<MaterialInfo.Material, BaseViewHolder>(R.layout.classroom_item_material_choice, dataList) {

    override fun convert(helper: BaseViewHolder?, item: MaterialInfo.Material?) {
        bindMaterial(helper,item)
    }

    protected fun bindMaterial(holder: BaseViewHolder?, material: MaterialInfo.Material?) {

        if (holder == null) {
            return
        }

        // A null material or content leaves the title empty.
        holder.setText(com.shifang.edu.R.id.tv_title, material?.content?.question)
                ?.addOnClickListener(R.id.tv_send, R.id.iv_menu)
    }

    /**
     * 只刷新可能更新了的item
     * @param material MaterialInfo.Material
     */
    fun replaceMaterial(material: MaterialInfo.Material) {
        // Matching is by id. If nothing matches, nothing changes; if ids repeat, only the first
        // match is replaced, and setData refreshes just that position.
        val matchedData = data.find { it.id == material.id }
        matchedData?.let {
            setData(data.indexOf(it), material)
        }
    }

}
