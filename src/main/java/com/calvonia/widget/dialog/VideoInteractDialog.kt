/*
 * Shows a non-modal bottom sheet of six actions for a live video lecture and sends each tapped
 * action to a coupon sheet, a check-in confirmation, a red packet screen, an image picker, a
 * promotion card or a material screen. The host activity has to forward its results to
 * handleActivityResult. For request 1001 the returned paths become files, which are compressed
 * unless originals were chosen and then uploaded one at a time, each upload started from the
 * previous upload's callback. Compression and upload failures are pooled into a single warning
 * toast once the chain passes the last file.
 */
package com.calvonia.widget.dialog

import android.content.Intent
import android.content.pm.ActivityInfo
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.WindowManager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.decoration.GridSpacingItemDecoration
import com.calvonia.classroom.activity.MaterialActivity
import com.calvonia.classroom.helper.MessageFactory
import com.calvonia.classroom.model.ActionModel
import com.calvonia.classroom.model.ClassroomInfo
import com.calvonia.classroom.model.SendMessageModel
import com.calvonia.classroom.session.ServerTime
import com.calvonia.lecture.adapter.LiveActionAdapter
import com.calvonia.lecture.fragment.CardInfoBSDialogFragment
import com.calvonia.lecture.fragment.CouponBSDialogFragment
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.media.compress.ImageCompressor
import com.calvonia.media.model.CompressImageModel
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.redpacket.activity.RedpacketActivity
import com.util.display.NetworkUtil
import com.util.display.ScreenUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class VideoInteractDialog(mContext: BaseActivity, val classroomInfo: ClassroomInfo) {
    private val activity: BaseActivity
    private val dialog: BottomSheetDialog
    private val actions: MutableList<ActionModel>
    private val lectureId = classroomInfo.lecture.id

    /**
     * Set to false before leaving for the red packet, image picker or material screens. Nothing in
     * this class sets it back to true or reads it.
     */
    val dismissFlag: AtomicBoolean = AtomicBoolean(true)

    /**
     * Taken from the picker result. When true, the picked files are uploaded as they are and kept
     * afterwards. When false, the compressed temporary copies are uploaded and then deleted.
     */
    private var useOriginal = false
    /**
     * Images whose upload failed.
     */
    private var compressedImages: MutableList<CompressImageModel>? = null

    init {
        this.activity = mContext
        // This must be assigned before createDialog runs on the next line, because createDialog
        // appends the six actions to this list.
        this.actions = ArrayList(6)
        this.dialog = createDialog()
    }

    private fun createDialog(): BottomSheetDialog {
        val dialog = BottomSheetDialog(activity, R.style.transparent_page_bottom_dialog_fragment_style)
        // FLAG_NOT_TOUCH_MODAL lets touches outside the sheet reach the windows behind it.
        // Clearing FLAG_DIM_BEHIND keeps the content underneath from being dimmed.
        dialog.window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        val v = LayoutInflater.from(activity).inflate(R.layout.dialog_lecture_video_interact, null)
        val lectureId = classroomInfo.lecture.id
        // A tap on the root view, outside any grid item, closes the sheet.
        v.setOnClickListener { dismiss() }

        val recyclerView = v.findViewById<RecyclerView>(R.id.iRecyclerView)

        // The order of these entries sets their grid positions. With four columns, coupon,
        // check-in, red packet and image fill the first row, and popularize and material fill the
        // second.
        actions.add(ActionModel(R.drawable.icon_live_video_coupon, R.string.coupon))
        actions.add(ActionModel(R.drawable.icon_live_video_check_in, R.string.classroom_action_title_check_in))
        actions.add(ActionModel(R.drawable.icon_live_video_red, R.string.classroom_action_title_red_packet))
        actions.add(ActionModel(R.drawable.icon_live_video_photo, R.string.classroom_action_title_image))
        actions.add(ActionModel(R.drawable.icon_live_video_popularize, R.string.live_lecture_popularize))
        actions.add(ActionModel(R.drawable.icon_live_video_material, R.string.classroom_action_title_material))

        val actionAdapter = LiveActionAdapter(actions)
        // Dispatch goes by the item's title string resource rather than its position, so
        // reordering the actions list does not change behaviour. A null or unmatched item does
        // nothing.
        actionAdapter.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            val action = actionAdapter.getItem(position)
            when (action?.actionNameId) {
                R.string.coupon -> {
                    val factory = CouponBSDialogFragment.Factory
                    val liveroomId = classroomInfo.liveroom.id

                    factory.newInstance(liveroomId, classroomInfo.lecture.id)
                            .show(activity.supportFragmentManager, "couponbsdialogfragment")

                    dismiss()
                }

                // Check-in leaves the sheet open here; it closes only when the confirmation's
                // positive button is pressed.
                R.string.classroom_action_title_check_in -> showCheckInConfirm()

                R.string.classroom_action_title_red_packet -> {
                    dismissFlag.set(false)
                    RedpacketActivity.start(activity, lectureId)
                    dismiss()
                }

                // The sheet stays open while the picker runs, and handleActivityResult closes it
                // when a result arrives.
                R.string.classroom_action_title_image -> {
                    dismissFlag.set(false)
                    pickImages()
                }

                R.string.classroom_action_title_material -> {
                    dismissFlag.set(false)
                    // Request code 1003 goes through handleActivityResult's dismiss but not its
                    // 1001 branch, so this result only closes the sheet.
                    MaterialActivity.startForResult(activity, lectureId, classroomInfo.liveroom.id, classroomInfo.lecture.name, "live_v", 1003)
                }

                R.string.live_lecture_popularize -> {
                    val cardFragment = CardInfoBSDialogFragment.newInstance(classroomInfo.lecture.id)
                    // The flag is true only for exactly SCREEN_ORIENTATION_LANDSCAPE; other
                    // landscape variants pass false.
                    cardFragment.showDialog(activity.supportFragmentManager, activity.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    dismiss()
                }
            }
        }

        recyclerView.layoutManager = GridLayoutManager(activity, 4)
        recyclerView.adapter = actionAdapter
        // The decoration gets the same column count of 4 as the layout manager, so that the 10dp
        // spacing lines up with the grid.
        recyclerView.addItemDecoration(GridSpacingItemDecoration.createWithTopEdge(4, ScreenUtil.dp2px(10f), true))

        dialog.setContentView(v)

        return dialog
    }

    /**
     * Both show and dismiss check isShowing first, so calling either one twice does nothing extra.
     */
    fun show() {
        if (!dialog.isShowing) {
            dialog.show()
        }
    }

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    private fun pickImages() {
        // When canDownload is false the picker never opens, but dismissFlag has already been
        // cleared by the click handler.
        if (!activity.canDownload()) return
        // Only JPEG, PNG and BMP are offered, and each of the three filters gets the same
        // arguments 50, 50 and 8 * 1024 * 1024 = 8388608.
        Matisse.from(activity)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP), false)
                .a(true)
                .b(9)
                .addFilter(com.zhihu.matisse.filter.c(50, 50, 8 * 1024 * 1024))
                .addFilter(com.zhihu.matisse.filter.d(50, 50, 8 * 1024 * 1024))
                .addFilter(com.zhihu.matisse.filter.a(50, 50, 8 * 1024 * 1024))
                .d(activity.resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                .c(activity.requestedOrientation)
                .a(R.style.Matisse_CalvoNia)
                .thumbnailScale(0.85f)
                .imageEngine(com.zhihu.matisse.a.a.a())
                .b(true)
                .e(1001)
    }

    private fun showCheckInConfirm() {
        CustomDialog.Builder(activity)
                .setTitle(R.string.checkin_tips)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(customDialog: CustomDialog?, text: String?) {
                        LectureActionHelper.signIn(activity, MessageFactory.createCheckInMessage(), classroomInfo.lecture.id)
                        dismiss()
                    }
                }).show()
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every forwarded result closes the sheet, whatever its request code. Only 1001 is
        // processed after that, and a null Intent for it gives a warning toast.
        dismiss()
        if (requestCode == 1001) {
            if (data != null) {
                handlePickedImages(data)
            } else {
                ToastUtil.showWarning(activity, activity.getString(R.string.data_is_empty))
            }
        }
    }

    private fun handlePickedImages(data: Intent) {
        val images = Matisse.a(data)
        useOriginal = Matisse.b(data)

        // A null or empty selection only shows a toast, and nothing is uploaded.
        if (images != null && images.size > 0) {
            if (useOriginal) {
                // Originals go straight to upload, with no compression failures to carry along.
                uploadImages(toFiles(images), null)
            } else {
                //压缩图片的方法
                ImageCompressor.compressFiles(images, object : ImageCompressor.CompressCallback {
                    // Files that compressed go to upload, and the ones that failed are passed
                    // along so they are counted in the final warning.
                    override fun onComplete(successList: List<File>, failedList: List<CompressImageModel>) {
                        uploadImages(successList, failedList)
                    }

                    override fun onError(e: Throwable) {
                        // If compression fails outright, the toast counts every picked image as
                        // failed, and nothing is uploaded.
                        ToastUtil.showWarning(activity, activity.getString(R.string.material_toast_send_image_error, images.size))
                    }
                })
            }
        } else {
            ToastUtil.showWarning(activity, activity.getString(R.string.image_from_local_is_empty))
        }
    }

    /**
     * 上传图片
     * @param files List<File>
     * @param failedImages List<CompressImageModel>
     */
    protected fun uploadImages(files: List<File>?, failedImages: List<CompressImageModel>?) {
        //开始上传图片
        if (compressedImages == null) {
            // The upload failure list is reset for each batch, so counts from an earlier batch
            // don't leak into this batch's toast.
            compressedImages = ArrayList()
        } else if (compressedImages!!.size > 0) {
            compressedImages!!.clear()
        }

        // Starts the chain at index 0. Each later index is requested from the previous request's
        // observer.
        uploadImageAt(files, failedImages, 0)
    }

    private fun uploadImageAt(files: List<File>?, failedImages: List<CompressImageModel>?, index: Int) {
        // With a null file list the method returns before any toast, even if failedImages has
        // entries.
        if (files == null) return

        // An out-of-range index is where the chain stops, and both failure lists are summed into
        // one warning. For example, with 5 picked images where 1 fails compression and 1 of the
        // other 4 fails to upload, the toast shows 2. If nothing failed, no toast is shown.
        if (index < 0 || index >= files.size) {
            val resultFailed = ArrayList<CompressImageModel>()
            if (failedImages != null && !failedImages.isEmpty()) {
                resultFailed.addAll(failedImages)
            }
            if (compressedImages != null && compressedImages!!.size > 0) {
                resultFailed.addAll(compressedImages!!)
            }

            if (resultFailed.size > 0) {
                ToastUtil.showWarning(activity, activity.getString(R.string.material_toast_send_image_error, resultFailed.size))
            }
            return
        }

        // Every request carries the same four text parts, and ts is read from ServerTime again for
        // each file.
        val params = HashMap<String, RequestBody>()

        // 获取id
        val id = classroomInfo.lecture.id
        val id_rb = RequestBody.create(MediaType.parse("multipart/form-data"), id.toString())
        params.put("id", id_rb)
        // 指定type为image
        val type_image_rb = RequestBody.create(MediaType.parse("multipart/form-data"), "image")
        params.put("type", type_image_rb)
        // 指定来源是移动端
        val from_rb = RequestBody.create(MediaType.parse("multipart/form-data"), "mobile")
        params.put("from", from_rb)

        val ts_rb = RequestBody.create(MediaType.parse("multipart/form-data"), ServerTime.formatServerTime())
        params.put("ts", ts_rb)

        val file = files[index]

        // The MIME type for the file part comes from NetworkUtil for this file rather than a fixed
        // value.
        val requestBody = RequestBody.create(MediaType.parse(NetworkUtil.getImageMimeType(file)), file)

        // 转换为MultipartBody.Part
        val part = MultipartBody.Part.createFormData("image", file.name, requestBody)

        // Uploads are sequential: the next index is requested only from this observer's callbacks,
        // so at most one upload of the batch is in flight at a time.
        ApiService.getInstance().sendMultipart(lectureId, part, params)
                .subscribe(object : LoadingObserver<SendMessageModel>(AppCache.getAppContext(), true, true, false) {
                    override fun onResult(model: SendMessageModel) {
                        // The next upload starts before this file is deleted and before the sent
                        // event is reported.
                        uploadImageAt(files, failedImages, index + 1)
                        // Only compressed copies are deleted; when useOriginal is true the user's
                        // own files are left in place.
                        if (!useOriginal) {
                            // 删除临时文件
                            if (file.exists()) {
                                file.delete()
                            }
                        }

                        LectureEventReporter.reportMessageSent(lectureId, "image", "live_v")
                    }

                    override fun onFailure(ex: ApiException) {
                        super.onFailure(ex)

                        if (compressedImages != null) {
                            // The failure is recorded with the server's code and message, and the
                            // chain then moves on, so one failed file does not stop the rest.
                            compressedImages!!.add(CompressImageModel(file, false, ex.code, ex.msg))
                        }

                        uploadImageAt(files, failedImages, index + 1)
                    }
                })
    }

    /**
     * Returns null for null or empty input; otherwise it returns one File per path, in the same
     * order.
     */
    private fun toFiles(images: List<String>?): List<File>? {
        if (images == null || images.isEmpty()) return null
        val files = ArrayList<File>()
        for (s in images) {
            val actPath = if (TextUtils.isEmpty(s)) "" else s
            files.add(File(actPath))
        }
        return files
    }
}
