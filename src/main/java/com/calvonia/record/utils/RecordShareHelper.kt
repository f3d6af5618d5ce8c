/*
 * Shares a published recording's lecture to the chosen platform or to the clipboard. shareRecord
 * reads the lecture id from the record's otherInfo and fetches lecture info from ApiService. The
 * share panel item at the given position then decides between copying the link and calling
 * ShareManager. Malformed otherInfo, or a 404 from the server, drops the record from the list
 * adapter and marks it unreleased in RecordDbUtils. Every shared URL is the server's share_url
 * with "&app_record=1" appended.
 */
package com.calvonia.record.utils

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.lecture.model.LectureInfoModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.record.adapter.RecordClassAdapter
import com.calvonia.record.model.Record
import com.calvonia.record.model.RecordDbUtils
import com.calvonia.share.ShareManager
import com.calvonia.share.adapter.SharePanelAdapter
import com.calvonia.share.model.BaseShareItemModel
import com.calvonia.share.model.ShareOptions
import com.util.toast.ToastUtil
import io.reactivex.android.schedulers.AndroidSchedulers
import org.greenrobot.eventbus.EventBus
import kotlin.jvm.JvmStatic

object RecordShareHelper {

    @JvmStatic
    fun shareRecord(mContext: Context, recordClassAdapter: RecordClassAdapter, adapter: BaseQuickAdapter<*, *>, position: Int, record: Record) {
        val otherInfo = record.otherInfo
        if (TextUtils.isEmpty(otherInfo)) {
            removeRecord(record, recordClassAdapter)
            ToastUtil.showError(mContext, "分享失败！", Toast.LENGTH_SHORT)
            return
        }
        // Example: "a&&42&&" splits to [a, 42, ""], the trailing empty part is dropped, and "42"
        // becomes the lecture id; "42" alone gives one element and fails.
        val array = otherInfo!!.split(Regex("&&")).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (array.size < 2) {
            removeRecord(record, recordClassAdapter)
            ToastUtil.showError(mContext, "分享失败！", Toast.LENGTH_SHORT)
            return
        }
        requestShareInfo(mContext, array[1], position, recordClassAdapter, adapter, record)
    }

    /**
     * 异常时从列表移除录音，并在数据库中标记为未发布
     */
    private fun removeRecord(record: Record, adapter: BaseQuickAdapter<*, *>) {
        // Finds the row by equality in the adapter's data rather than by a passed position.
        val index = adapter.data.indexOf(record)
        adapter.remove(index)
        RecordDbUtils.getInstance().updateNoRelease(record)
    }

    /**
     * 请求课程相关信息
     */
    private fun requestShareInfo(context: Context, lectureId: String, position: Int, recordAdapter: BaseQuickAdapter<*, *>, sharePanelAdapter: BaseQuickAdapter<*, *>, record: Record) {
        val map = HashMap<String, Any>()

        // parseInt throws NumberFormatException before anything is subscribed if the id field is
        // not a decimal integer.
        ApiService.getInstance().getLectureInfo(Integer.parseInt(lectureId), map)
                .subscribe(object : LoadingObserver<LectureInfoModel>(context, false, false) {

                    override fun onResult(lectureInfoModel: LectureInfoModel) {
                        // Only a non-empty SharePanelAdapter yields a platform; any other adapter
                        // does nothing.
                        if (sharePanelAdapter is SharePanelAdapter) {
                            if (sharePanelAdapter.data.size > 0) {
                                // position indexes the share panel items, not the record list.
                                val model = sharePanelAdapter.data[position] as BaseShareItemModel
                                if (model == null) {
                                    ToastUtil.showError(context, "分享失败！", Toast.LENGTH_SHORT)
                                    return
                                }

                                // "CopyLink" copies to the clipboard; any other platform name is
                                // passed unchanged to ShareManager.
                                when (model.platform) {
                                    "CopyLink" -> copyShareLink(context, lectureInfoModel)
                                    else -> shareToPlatform(context, model.platform, lectureInfoModel)
                                }
                            }
                        }
                    }

                    override fun onFailure(ex: ApiException) {
                        // A 404 means the lecture no longer exists: a TaggedValueSlot event
                        // carrying the draft-box message is posted on EventBus, and the record
                        // leaves the list and is marked unreleased.
                        if (ex.code == 404) {
                            EventBus.getDefault().post(TaggedValueSlot(1539, "课程已删除无法分享，该录音将会移至草稿箱！"))
                            removeRecord(record, recordAdapter)
                        } else {
                            // Other errors show a toast with the server message, posted to the
                            // main thread.
                            AndroidSchedulers.mainThread().scheduleDirect(Runnable { ToastUtil.showError(context, "分享失败！" + ex.msg, Toast.LENGTH_SHORT) })
                        }
                    }
                })
    }

    private fun copyShareLink(context: Context, model: LectureInfoModel) {
        val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        if (cmb != null) {
            // The clip is declared as a URI list and labelled with the link itself.
            val mimeTypes = arrayOf("text/uri-list")
            val description = ClipDescription(model.share_info.share_url + "&app_record=1", mimeTypes)
            val data = ClipData(description, ClipData.Item(model.share_info.share_url + "&app_record=1"))
            cmb.setPrimaryClip(data)
            ToastUtil.showSuccess(context, context.getString(R.string.copy_2_pasteboard))
        }
    }

    private fun shareToPlatform(context: Context, platform: String?, model: LectureInfoModel) {
        val lecture = model.lecture
        // Uses the subtitle, or the share description when the subtitle is empty; text under 5
        // characters, such as a 2-character subtitle "Hi", is replaced by share_default_text.
        var shareText = if (TextUtils.isEmpty(lecture.subtitle)) model.share_info.share_description else lecture.subtitle
        if (shareText.length < 5)
            shareText = context.getString(R.string.share_default_text)
        // The title URL, URL and site URL all carry the same tagged link, and the site name is the
        // app name.
        ShareManager.getInstance().share(ShareOptions.ShareBuilder()
                .setPlatform(platform)
                .setDiyShareTitle(null)
                .setTitle(lecture.name)
                .setTitleUrl(model.share_info.share_url + "&app_record=1")
                .setText(shareText)
                .setSilent(false)
                .setSite(context.getString(R.string.app_name))
                .setImageUrl(model.share_info.share_icon)
                .setUrl(model.share_info.share_url + "&app_record=1")
                .setSiteUrl(model.share_info.share_url + "&app_record=1")
                .builder())
    }

}
