/*
 * Lists a lecture's document materials and lets the user preview, delete, upload and send them
 * from one RecyclerView. createView builds the view and the adapter through initRecyclerView, so
 * it must run before loadData or any handler that touches fileAdapter or recyclerView. loadData
 * fills the list from getMaterialList. An upload starts at the file picker and comes back through
 * addFileUri; uploadFile then pushes the file with UploadKit and registers it with
 * uploadDocMaterial, and the new row is inserted at the top. lectureId, fileAdapter and
 * recyclerView are assigned here but not declared here, and every request is keyed by lectureId.
 */
package com.calvonia.classroom.fragment

import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.widget.ContentLoadingProgressBar
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.decoration.DecorationStyle
import com.calvonia.base.decoration.SimpleItemDecoration
import com.calvonia.classroom.activity.FilePreviewActivity
import com.calvonia.classroom.adapter.MaterialFileAdapter
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.model.MaterialInfo
import com.calvonia.classroom.session.ServerTime
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.AdapterAwareObserver
import com.calvonia.network.observer.DialogObserver
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.network.LectureEventReporter
import com.calvonia.utils.UploadKit
import com.calvonia.utils.upload.DocFileTypeInterceptor
import com.calvonia.utils.upload.FilePathInterceptor
import com.calvonia.utils.upload.FileSizeInterceptor
import com.calvonia.utils.upload.UploadStreamData
import com.calvonia.widget.ItemTouchMenuPopupWindow
import com.util.display.ScreenUtil
import com.util.file.FileUtil
import com.util.log.LogUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.TipPopupWindow

import io.reactivex.android.schedulers.AndroidSchedulers

import me.shetj.upload.UploadUtils

import java.io.File
import java.util.HashMap

class MaterialFilesFragment : BaseMaterialFragment() {

    /**
     * One popup is built lazily and reused for every row; showItemMenu swaps its listener each
     * time. context!! means the first menu request must come while the fragment is attached.
     */
    private val menuPopupWindow: ItemTouchMenuPopupWindow by lazy {
        ItemTouchMenuPopupWindow(
                context!!,
                arrayListOf<ItemTouchMenuPopupWindow.MenuItem>(
                        ItemTouchMenuPopupWindow.MenuItem("预览"),
                        ItemTouchMenuPopupWindow.MenuItem("删除")
                ),
                null,
                true
        )
    }

    override fun getMaterialType(): Int {
        return 6
    }

    /**
     * Reads the id that create stored in the bundle; lectureId becomes -1 when the key is absent.
     * It reads the arguments property rather than the args parameter.
     */
    override fun parseArguments(args: Bundle) {
        lectureId = arguments!!.getInt("lectureId", -1)
    }

    /**
     * initRecyclerView runs before the button listeners are set, so fileAdapter exists by the time
     * any click can reach it.
     */
    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        val contentView = inflater.inflate(R.layout.fragment_material_file, parent, false)
        initRecyclerView(contentView)
        contentView?.findViewById<Button>(R.id.materialFileAdd)?.setOnClickListener {
            startFilePicker()
        }

        contentView?.findViewById<TextView>(R.id.tv_upload_tips)?.setOnClickListener {
            showUploadNotice()
        }
        return contentView
    }

    /**
     * 上传文件的提示
     */
    private fun showUploadNotice() {
        CustomDialog.Builder(context)
                .setTitle("上传须知")
                .setContent("1.上传的文件须小于100M\n2.支持格式：*PDF、*PPT、*PPTX、*XLS、*XLSX、*DOC、*DOCX、*TXT")
                .setPositiveText(R.string.button_ok)
                .setPositiveListener { dialog, _ -> dialog.dismiss() }
                .show()
    }

    /**
     * Requests only "doc" materials in the "liveroom" scope for this lecture; the observer is
     * given fileAdapter and this fragment as well as the context.
     */
    override fun loadData() {
        val param = hashMapOf<String, Any>("type" to "doc", "scope" to "liveroom")
        ApiService.getInstance().getMaterialList(lectureId, param)
                .subscribe(object : AdapterAwareObserver<MaterialInfo>(context!!, fileAdapter, this) {

                    // Because && binds tighter than ||, this reads as item == null ||
                    // (item.material == null && item.materials.isEmpty()). So it is true for a
                    // null response, or for one with no single material and an empty list.
                    override fun matchesItem(item: MaterialInfo?): Boolean {
                        return item == null || item.material == null && item.materials.isEmpty()
                    }

                    override fun onResult(item: MaterialInfo?) {
                        super.onResult(item)
                        // Replaces the whole list. A null response passes null here.
                        fileAdapter.setNewData(item?.materials)
                    }

                })
    }

    override fun onEmptyIconClick(rootView: View?) {
        // Tapping the empty view opens the file picker, as the add button does.
        startFilePicker()
    }

    /**
     * Clicks and long presses on a row, and taps on its menu icon, all go through as?
     * MaterialInfo.Material, so a row that is not a Material is ignored.
     */
    private fun initRecyclerView(rootView: View) {
        recyclerView = rootView.findViewById(com.shifang.edu.R.id.recyclerView)
        fileAdapter = MaterialFileAdapter(arrayListOf<MaterialInfo.Material>())
        fileAdapter.emptyView = emptyView
        fileAdapter.setOnItemClickListener { adapter, _, position ->
            val material = adapter.getItem(position) as? MaterialInfo.Material
            material?.let {
                previewMaterial(it)
            }
        }
        // Returning true marks the long press as handled, whether or not a menu was shown.
        fileAdapter.setOnItemLongClickListener { adapter, view, position ->
            val material = adapter.getItem(position) as? MaterialInfo.Material
            material?.let {
                view?.let { itemView -> showItemMenu(it, itemView, position) }
            }
            true
        }

        // Only the iv_menu and tv_send children act. iv_menu anchors the same menu as a long
        // press, but on the icon instead of the whole row.
        fileAdapter.setOnItemChildClickListener { adapter, view, position ->
            val material = adapter.getItem(position) as? MaterialInfo.Material
            material?.let {
                when (view.id) {
                    R.id.iv_menu -> {
                        showItemMenu(it, view, position)
                    }
                    R.id.tv_send -> {
                        sendMaterial(it)
                    }
                }
            }
        }
        // A transparent divider with 20dp spacing and no start or end inset gives gaps between
        // cards, not lines.
        recyclerView.addItemDecoration(SimpleItemDecoration.create(
                context,
                DecorationStyle().apply {
                    dividerColor = R.color.transparent
                    space = ScreenUtil.dp2px(20f)
                    startInset = 0
                    endInset = 0
                }
        ))
        recyclerView.adapter = fileAdapter
    }

    /**
     * Does nothing when the material has no content or the fragment has no activity. Otherwise it
     * passes the document's url, name and extension to the preview screen.
     */
    private fun previewMaterial(material: MaterialInfo.Material) {
        if (material.content == null) {
            return
        }
        activity?.let {
            FilePreviewActivity.start(it, material.content.doc_url, material.content.doc_name, material.content.doc_ext)
        }
    }

    private fun showItemMenu(material: MaterialInfo.Material, view: View, position: Int) {
        // The listener is replaced on each call, so a choice acts on the material and position
        // from the latest request. The popup opens at the anchor's horizontal middle, 12dp above
        // its bottom edge.
        menuPopupWindow.apply {
            listener = (object : ItemTouchMenuPopupWindow.OnMenuItemClickListener {
                override fun onClick(item: ItemTouchMenuPopupWindow.MenuItem) {
                    when (item.title) {
                        "预览" -> previewMaterial(material)
                        "删除" -> showDeleteConfirm(position, material)
                    }
                }
            })
        }.showAtAnchor(recyclerView,
                view,
                Gravity.START or Gravity.TOP,
                view.width / 2,
                view.height - ScreenUtil.dp2px(12f),
                true
        )
    }

    private fun showDeleteConfirm(position: Int, material: MaterialInfo.Material) {
        // The position is forwarded to deleteMaterial. There, the row is found by the material id
        // rather than by this position.
        CustomDialog.Builder(context)
                .setTitle("提示")
                .setContent("确定要删除该文件吗？")
                .setNegativeText("取消")
                .setPositiveText("完成")
                .setNegativeListener { dialog, _ ->
                    dialog.dismiss()
                }
                .setPositiveListener { _, _ ->
                    deleteMaterial(material.id, position)
                }
                .show()
    }

    /**
     * Sends an empty parameter map. The row leaves the list only after the server call succeeds.
     */
    private fun deleteMaterial(materialId: Int, position: Int) {
        ApiService.getInstance()
                .deleteMaterial(lectureId, materialId, HashMap())
                .subscribe(object : LoadingObserver<Any>(context) {

                    override fun onResult(item: Any) {
                        // Halts any scroll in progress before the row is removed.
                        recyclerView.stopScroll()
                        // Removes the row whose material id matches, looked up again now since the
                        // list may have changed since the menu opened.
                        val index = fileAdapter.data.indexOfFirst { it.id == materialId }
                        if (index >= 0) {
                            fileAdapter.remove(index)
                        }
                    }
                })
    }

    /**
     * 选取文件
     */
    private fun startFilePicker() {
        activity?.let { UploadKit.pickFile(it, "doc", 4114) }
    }

    /**
     * 处理选取的文件的路径
     * @param fileUri 文件的Uri
     */
    fun addFileUri(fileUri: Uri) {
        // Entry point for the picked file's Uri. The upload starts before the log line is written.
        uploadFile(fileUri)
        LogUtil.info("MaterialFilesFragment::addFileUri",
                "Raw uri is $fileUri, toString = $fileUri")
    }

    /**
     * 上传文件
     * @param fileUri
     */
    private fun uploadFile(fileUri: Uri) {
        // A detached fragment has no context, so nothing is uploaded.
        if (context == null) {
            return
        }
        // The dialog is only created here. It is shown later, from UploadKit's onStart callback,
        // and cannot be dismissed by a back press or an outside tap.
        val dialog = CustomDialog.Builder(context)
                .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM)
                .setCustomView(R.layout.dialog_upload) { _, customView ->
                    val loadingView: View? = customView.findViewById(com.shifang.edu.R.id.cpb_loading)
                    // The tint and show() are applied only when the view really is a
                    // ContentLoadingProgressBar. Otherwise the default look is kept.
                    if (loadingView is ContentLoadingProgressBar) {
                        // The orange tint is applied to the indeterminate drawable with MULTIPLY,
                        // so it mixes with the drawable's own colours.
                        val loadingFinalLocalVariable: ContentLoadingProgressBar = loadingView
                        loadingFinalLocalVariable.indeterminateDrawable.let {
                            it.setColorFilter(
                                    ContextCompat.getColor(context!!, R.color.weike_main_color_orange),
                                    PorterDuff.Mode.MULTIPLY
                            )
                        }
                        loadingFinalLocalVariable.show()
                    }
                }
                .setTitle("正在上传中")
                .setCancelableAndOutside(false)
                .setNegativeText("取消")
                .setNegativeListener { dialog, _ ->
                    dialog.cancel()
                }.create()


        // Three interceptors are added for file type, file size and file path, in that order. The
        // upload is tied to the "static" target and to lectureId.
        val uploadKit = UploadKit.Builder(context!!, "static")
                .setFiles(arrayListOf(fileUri), lectureId)
                .setType(UploadKit.Builder.TYPE_DOC)
                .addInterceptor(DocFileTypeInterceptor(context!!))
                .addInterceptor(FileSizeInterceptor(context!!, 100))
                .addInterceptor(FilePathInterceptor(context!!))
                .onStart {
                    (activity as? BaseActivity)?.compositeSubscription?.add(it)
                    // The upload's disposable joins the activity's compositeSubscription only when
                    // the activity is a BaseActivity.
                    dialog.show()
                }.onStreamReady { streamData ->
                    dialog.setOnCancelListener {
                        // The cancel listener exists only after the stream is ready; cancelling
                        // earlier just closes the dialog. A NumberFormatException from cleanTask
                        // is printed and swallowed, so cancelling does not crash.
                        try {
                            UploadUtils.getInstance(context).cleanTask(streamData.fileSize)
                        } catch (e: NumberFormatException) {
                            e.printStackTrace()
                        }
                    }
                }.onProgress { stream ->
                    (dialog.findViewById<View>(com.shifang.edu.R.id.tv_progress) as? TextView)?.let {
                        // Progress is a fraction scaled to a whole percent by truncation. For
                        // example, 0.437 becomes 43.7, which shows as "43%".
                        it.text = "${(stream.progress * 100).toInt()}%"
                    }
                }
                .build()

        // Exactly one Uri is passed to setFiles, so the first stream is the uploaded file. Its
        // remote url and metadata then feed uploadDocMaterial, and the result is observed on the
        // main thread.
        uploadKit.upload(activity!!).map { streams: List<UploadStreamData> -> streams.first() }
                .flatMap { uploadStreamData: UploadStreamData ->
                    val params: HashMap<String, Any> = HashMap()
                    uploadStreamData.apply {
                        // Bytes are converted to megabytes with two decimals. For example,
                        // 5,242,880 bytes gives "5.00".
                        val fileSize = String.format("%.2f", File(localPath).length() / 1024f / 1024f)
                        val fileName = FileUtil.getFileName(localPath.toString())
                        // A missing remote url is sent as an empty path.
                        params["filepath"] = remoteUrl ?: ""
                        params["file_format"] = ext
                        // A file under about 5 KB rounds to "0.00", so it is reported as "0.01"
                        // instead. For example, 3,000 bytes is 0.00286 MB.
                        params["file_size"] = if ("0.00" == fileSize) "0.01" else fileSize
                        params["file_name"] = fileName
                    }
                    ApiService.getInstance().uploadDocMaterial(lectureId, params)
                }.observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : DialogObserver<MaterialInfo.Material>(context) {

                    // The new material goes in at index 0. Scrolling is posted so that it runs
                    // after the insertion has reached the RecyclerView.
                    override fun onResult(item: MaterialInfo.Material) {
                        fileAdapter.addData(0, item)
                        recyclerView?.post {
                            scrollToTop()
                        }
                        showTip(TipPopupWindow.Tip.INFO, "添加成功")
                    }

                    override fun onFailure(error: ApiException?) {
                        error?.printStackTrace()
                        showTip(TipPopupWindow.Tip.ERROR, error!!.msg)
                        dialog.dismiss()
                    }

                    // The upload dialog is closed on completion as well as on failure.
                    override fun onComplete() {
                        super.onComplete()
                        dialog.dismiss()
                    }
                })
    }

    /**
     * 发送文件
     * @param material
     */
    private fun sendMaterial(material: MaterialInfo.Material) {
        val params = HashMap<String, Any>()
        // Each send request carries the session timestamp from ServerTime.
        params["ts"] = ServerTime.formatServerTime()
        // Each send uses a fresh parameter map for the chosen material.
        ApiService.getInstance()
                .sendMaterial(lectureId, material.id, params)
                .subscribe(object : ToastDialogObserver<Any>(context, false) {
                    // Replaces the observer's default failure handling with an error toast that
                    // includes the server message.
                    override fun onFailure(error: ApiException?) {
                        ToastUtil.showError(context, "发送失败 ${error?.msg}")
                        error?.printStackTrace()
                    }

                    override fun onResult(item: Any) {
                        // After a successful send the lecture creation is reported, the hosting
                        // activity is closed, and the classroom header is refreshed.
                        LectureEventReporter.reportLecture(lectureId, "doc")
                        ToastUtil.showSuccess(context!!, "文件发送成功")
                        activity!!.finish()
                        ClassroomHeaderHelper.refresh()
                    }
                })
    }

    companion object {

        /**
         * Stores lectureId in the arguments bundle under the key that parseArguments reads, so the
         * id survives fragment re-creation.
         */
        @JvmStatic
        fun create(lectureId: Int): MaterialFilesFragment {
            val fragment = MaterialFilesFragment()
            val bundle = Bundle()
            bundle.putInt("lectureId", lectureId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
