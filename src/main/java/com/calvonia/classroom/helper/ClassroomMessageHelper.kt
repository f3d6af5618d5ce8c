/*
 * Builds and runs the long-press actions for one classroom chat message, and sends new text and
 * voice messages for a lecture. A caller must first call bind with the adapter, lecture id,
 * message, role flags, list position and RecyclerView. menuItemList then reads that bound state to
 * decide which titles to offer, and handleMenuItem maps a chosen title back to a private action on
 * the same message and position. Actions update adapter items and refresh their rows, call
 * ApiService and react through observers, post EventBus or IMEventPoster events, or hand off to
 * the optional MessageActionCallback.
 */
package com.calvonia.classroom.helper

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import com.calvonia.R
import com.calvonia.base.event.TaggedValueBox
import com.calvonia.base.model.BaseAccountModel
import com.calvonia.classroom.adapter.ClassroomAdapter
import com.calvonia.classroom.model.DiscussMsg
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.Meta
import com.calvonia.classroom.model.SendMessageModel
import com.calvonia.classroom.model.VoiceToMsgModel
import com.calvonia.database.LocalDataManager
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.widget.ItemTouchMenuPopupWindow
import com.widget.dialog.CustomDialog
import com.util.display.NetworkUtil
import com.util.string.GsonKit
import com.util.toast.ToastUtil
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

class ClassroomMessageHelper(private val activity: Activity) {
    /**
     * These lateinit fields are set only by bind, so reading them through menuItemList or
     * handleMenuItem before bind throws UninitializedPropertyAccessException.
     */
    private lateinit var classroomAdapter: ClassroomAdapter
    private lateinit var imMessage: IMMessage
    private var isHost: Boolean = false
    private var isAdmin: Boolean = false
    private var position: Int = 0
    private lateinit var messageRecyclerView: RecyclerView
    private var callback: MessageActionCallback? = null
    /**
     * Stays -1 until bind runs, and sendTextMessage, sendVoiceMessage, sendReport and postDanmaku
     * all send whatever value it holds at the time.
     */
    private var lectureId: Int = -1
    /**
     * Defaults to true and only narrows the reply entry; no other menu item reads it.
     */
    private var canReply = true

    /**
     * May be null, in which case the resend and note actions do nothing.
     */
    fun setCallback(callback: MessageActionCallback?) {
        this.callback = callback
    }

    fun setCanReply(enable: Boolean) {
        canReply = enable
    }

    /**
     * Recomputed on every read from the bound message, so it reflects status or meta changes made
     * since bind. Items are added in a fixed order: copy, recall, reply, resend, to-text, mark or
     * unmark, share, note. Example: a host viewing a text message whose msgStatus is not 257, with
     * canReply true, gets copy, recall, reply, mark and share, but no note.
     */
    val menuItemList: ArrayList<ItemTouchMenuPopupWindow.MenuItem>
        get() {

            val isText = imMessage.type == "text"
            val isVoice = imMessage.type == "voice"
            val isNote = imMessage.type == "note"
            val isImage = imMessage.type == "image"
            // Because && binds tighter than ||, any text message qualifies, while a voice message
            // also needs meta with translateStatus 2.
            val copy = isText || isVoice && imMessage.meta != null && isTranslated(imMessage)
            // Offered only to a host or admin, and never while msgStatus is 257.
            val recall = imMessage.msgStatus != 257 && (isHost || isAdmin)
            // Requires both copy and recall, so only hosts or admins can reply, and only to text
            // messages.
            val reply = copy && recall && isText && canReply
            // Offered for voice when translateStatus is 0 or 3. translateVoice sets 1 while its
            // request runs and 2 on success, so the entry is hidden in those states and comes back
            // after a failure.
            val toText = isVoice && imMessage.meta != null && (imMessage.meta.translateStatus == 0 || imMessage.meta.translateStatus == 3)
            val important = (isText || isVoice) && (isHost || isAdmin)
            // Covers text, note and translated voice; image messages never get a share entry.
            val forward = isText || isNote || isVoice && isTranslated(imMessage)
            val resend = (isHost || isAdmin) && imMessage.msgStatus == 259
            // Only users who are neither host nor admin get the note entry, which is the reverse
            // of recall, mark and resend.
            val note = (isText || isVoice || isImage) && (!isHost && !isAdmin)

            val menuItems = ArrayList<ItemTouchMenuPopupWindow.MenuItem>()
            if (copy) {
                menuItems.add(ItemTouchMenuPopupWindow.MenuItem("复制"))
            }

            if (recall) {
                menuItems.add(ItemTouchMenuPopupWindow.MenuItem("撤回"))
            }

            if (reply) {
                menuItems.add(ItemTouchMenuPopupWindow.MenuItem("回复"))
            }

            if (resend) {
                menuItems.add(ItemTouchMenuPopupWindow.MenuItem("重新发送"))
            }

            if (toText) {
                menuItems.add(ItemTouchMenuPopupWindow.MenuItem("转文字"))
            }

            if (important) {
                // The title toggles on meta.is_mark, and a message with null meta is treated as
                // unmarked.
                if (imMessage.meta != null && imMessage.meta.is_mark == 1) {
                    menuItems.add(ItemTouchMenuPopupWindow.MenuItem("取消重点"))
                } else {
                    menuItems.add(ItemTouchMenuPopupWindow.MenuItem("划重点"))
                }
            }


            if (forward) {
                menuItems.add(ItemTouchMenuPopupWindow.MenuItem("分享"))
            }

            if (note) {
                menuItems.add(ItemTouchMenuPopupWindow.MenuItem("记笔记"))
            }

            return menuItems
        }

    private fun isTranslated(message: IMMessage): Boolean {
        return message.meta != null && message.meta.translateStatus == 2
    }

    /**
     * Matches on the title strings produced by menuItemList, so renaming a title means changing
     * both places. A null item or a title with no branch does nothing. Each action uses the
     * message and position from the latest bind.
     */
    fun handleMenuItem(menuItem: ItemTouchMenuPopupWindow.MenuItem?) {
        if (menuItem == null) {
            return
        }
        when (menuItem.title) {
            "复制" -> copyToClipboard(imMessage)
            "回复" -> quoteMessage(imMessage)
            "撤回" -> recallMessage(imMessage, position)
            "分享" -> forwardMessage(imMessage, position)
            "记笔记" -> showInManualList(imMessage)
            "划重点" -> markImportant(imMessage, position, true)
            "取消重点" -> markImportant(imMessage, position, false)
            "转文字" -> translateVoice(imMessage, position)
            "文字放大" -> zoomText(imMessage)
            "重新发送" -> if (callback != null) {
                // Resending is delegated entirely to the callback, and nothing happens without
                // one.
                callback!!.resendMessage(imMessage, position)
            }
        }

    }

    private fun zoomText(message: IMMessage) {
        if (message.type == "text") {
            message.content.toString()
        } else if (isTranslated(message)) {
            val translateMsg = message.meta.translateMsg
        }
    }

    private fun showInManualList(message: IMMessage) {
        if (callback != null) {
            // Passes a fixed source tag to the callback together with the message.
            callback!!.showManualMsgList(message, "nt_show_from_classroom_manual_msg_list")
        }
    }

    private fun forwardMessage(message: IMMessage, position: Int) {
        // Shares using the message's own lecture_id, not the lectureId stored by bind.
        ClassroomHeaderHelper.shareCard(activity, message.lecture_id, message.id)
    }

    private fun markImportant(message: IMMessage, position: Int, isMark: Boolean) {
        // The response is not observed, so nothing here updates meta.is_mark, and the next menu
        // shows the same title until the message's meta changes.
        ApiService.getInstance().setMark(message.lecture_id, message.id, isMark)
                .subscribe()
    }

    private fun quoteMessage(message: IMMessage) {
        val discussMsg = DiscussMsg()
        // Only the sender id and nickname are carried into the quote; the other fields are left as
        // 0 or null.
        discussMsg.setAccount(BaseAccountModel(0, message.account.id, null, null, message.account.nickname))
        discussMsg.setId(message.id)
        discussMsg.setContent(message.content.toString())
        // Quoting sends nothing to the server; it only posts the quote as a danmaku event.
        postDanmaku(discussMsg)
    }

    private fun postDanmaku(discussMsg: DiscussMsg) {
        val bundle = Bundle()
        bundle.putInt("lecture_id", lectureId)
        // Subscribers get the lecture id and the quoted message as JSON under the key danmaku,
        // wrapped in a TaggedValueBox with tag 6.
        bundle.putString("danmaku", GsonKit.objectToJson(discussMsg))
        org.greenrobot.eventbus.EventBus.getDefault().post(TaggedValueBox<Bundle>(6, bundle))
    }

    private fun copyToClipboard(message: IMMessage) {
        // The cast is to a nullable type, so a missing clipboard service skips both the copy and
        // the toast.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        if (clipboard != null) {
            if (message.type == "text") {
                clipboard.setText(message.content.toString())
            } else if (isTranslated(message)) {
                clipboard.setText(message.meta.translateMsg)
            }
            // The toast follows either branch. menuItemList only offers copy for text or
            // translated voice, so one of the branches normally applies.
            ToastUtil.showSuccess(activity, activity.getString(R.string.copy_2_pasteboard))
        }
    }

    /**
     * Sets the row's translateStatus to 1 and refreshes it before sending the voice content string
     * as url. Callbacks write to whatever item sits at the same position when they run, not to the
     * captured message.
     */
    private fun translateVoice(message: IMMessage, position: Int) {
        val item = classroomAdapter.getItem(position)
        if (item != null) {
            val meta: Meta? = item.meta
            if (meta != null) {
                meta.translateStatus = 1
            }

        }
        // Adapter rows are offset by headers. With one header and position 4, row 5 is refreshed.
        classroomAdapter.notifyItemChanged(classroomAdapter.headerLayoutCount + position)
        val params = HashMap<String, Any>()
        val content = message.content
        params["url"] = content
        ApiService.getInstance().getVoiceToMessage(params)
                .subscribe(object : ToastDialogObserver<VoiceToMsgModel>(activity, false) {

                    override fun onResult(voiceToMsgModel: VoiceToMsgModel) {
                        // On success the item gets status 2, the translation text and its
                        // provider. That status enables the copy and share entries for this voice
                        // message.
                        if (classroomAdapter.getItem(position) != null) {
                            val item = classroomAdapter.getItem(position)
                            if (item != null) {
                                val meta: Meta? = item.meta
                                if (meta != null) {
                                    meta.translateStatus = 2
                                    meta.translateMsg = voiceToMsgModel.translation
                                    meta.translationProvider = voiceToMsgModel.provider
                                    classroomAdapter.notifyItemChanged(position + classroomAdapter.headerLayoutCount)
                                }
                            }
                        }
                    }

                    // Failure sets status 3, which makes the to-text entry available again so the
                    // user can retry.
                    override fun onFailure(ex: ApiException) {
                        if (classroomAdapter.getItem(position) != null) {
                            val item = classroomAdapter.getItem(position)
                            if (item != null) {
                                val meta: Meta? = item.meta
                                if (meta != null) {
                                    meta.translateStatus = 3
                                }
                            }
                            classroomAdapter.notifyItemChanged(position + classroomAdapter.headerLayoutCount)
                        }
                    }
                })
    }

    /**
     * Shows a confirmation dialog and reads msgStatus only when the user confirms, so the branch
     * reflects the status at click time rather than when the menu was built.
     */
    private fun recallMessage(message: IMMessage, index: Int) {
        CustomDialog.Builder(activity)
                .setTitle(R.string.sure_to_recall)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog?, text: String?) {

                        val msgStatus = message.msgStatus
                        // A message in status 257 only triggers a warning toast, and nothing is
                        // removed.
                        if (msgStatus == 257) {
                            ToastUtil.showWarning(activity, "发送中的消息不能撤回")
                        } else if (msgStatus == 259) {
                            // a message that failed to send is only removed locally
                            messageRecyclerView.stopScroll()
                            classroomAdapter.remove(index)
                            if (message.type == "voice") {
                                // The cast assumes every voice message carries an AudioAttachment.
                                // The local record is deleted by name first, and a null path ends
                                // the click handler before any file deletion.
                                val audioAttachment = message.attachment as AudioAttachment
                                LocalDataManager.getInstance().deleteRecordMessage(audioAttachment.name)
                                val path = audioAttachment.path ?: return
                                val file = File(path)
                                if (file.exists()) {
                                    file.delete()
                                }
                            }
                        } else {
                            // Any other status is deleted on the server through sendReport.
                            sendReport(message)
                        }
                    }
                })
                .show()
    }

    /**
     * Checks the network first and returns with a warning when offline. The delete request sends
     * empty params, and its result is ignored, so no row is removed here.
     */
    private fun sendReport(message: IMMessage) {
        if (!NetworkUtil.isNetworkAvailable(activity)) {
            ToastUtil.showWarning(activity, activity.getString(R.string.network_is_not_available))
            return
        }

        val params = HashMap<String, Any>()
        ApiService.getInstance().deleteMessage(lectureId, message.id, params)
                .subscribe(object : LoadingObserver<Any>(activity) {
                    override fun onResult(o: Any) {

                    }
                })
    }


    /**
     * Sends each field as a multipart/form-data part, with id holding lectureId as a string. When
     * isReply is true, msg.meta must be non-null because meta.reply is read.
     */
    fun sendTextMessage(msg: IMMessage, isReply: Boolean, timestamp: String) {
        val body = HashMap<String, RequestBody>()
        var requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), lectureId.toString())
        body.put("id", requestBody)
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "text")
        body.put("type", requestBody)
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), msg.content.toString())
        body.put("content", requestBody)
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "send")
        body.put("status", requestBody)
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), timestamp)
        body.put("ts", requestBody)
        if (isReply) {
            requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), msg.meta.reply)
            body.put("reply", requestBody)
        }
        ApiService.getInstance().sendMessage(lectureId,  body)
                .subscribe(object : ToastDialogObserver<SendMessageModel>(activity, true) {

                    override fun onFailure(ex: ApiException) {
                        IMEventPoster.postSent(msg, lectureId)
                    }

                    override fun onResult(model: SendMessageModel) {
                        // Prefers the message returned by the server, copying lecture_id onto it
                        // from the local msg, and falls back to the local msg when the server
                        // returns none.
                        var message = model.message
                        if (message != null) {
                            message.lecture_id = msg.lecture_id
                        } else {
                            message = msg
                        }
                        // Reports a text send for the lecture, posts the message through
                        // IMEventPoster and then clears the danmaku for the lecture.
                        LectureEventReporter.reportLecture(lectureId, "text")
                        IMEventPoster.postFailed(message, lectureId)
                        IMEventPoster.postDanmakuClear(lectureId)
                    }
                })
    }

    /**
     * The attachment must be an AudioAttachment whose path points at the recording. Unlike
     * sendTextMessage, this adds a from field and uploads the file as a part named audio under its
     * file name.
     */
    fun sendVoiceMessage(msg: IMMessage, isReply: Boolean, ts: String?) {
        val attachment = msg.attachment as AudioAttachment
        val path = attachment.path
        val voice = File(path)
        val requestFile = RequestBody.create(MediaType.parse("audio/*"), voice)
        val body = MultipartBody.Part.createFormData("audio", voice.name, requestFile)
        val params = HashMap<String, RequestBody>()
        var requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), lectureId.toString())
        params.put("id", requestBody)
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "voice")
        params.put("type", requestBody)
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "mobile")
        params.put("from", requestBody)
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), "send")
        params.put("status", requestBody)
        requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), ts)
        params.put("ts", requestBody)
        if (isReply) {
            requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), msg.meta.reply)
            params.put("reply", requestBody)
        }
        ApiService.getInstance().sendMultipart(lectureId, body, params)
                .subscribe(object : ToastDialogObserver<SendMessageModel>(activity) {
                    override fun onFailure(ex: ApiException) {
                        IMEventPoster.postSent(msg, lectureId)
                    }

                    // The local record and the recording file are removed only on success. After a
                    // failed send the recording stays on disk, so recallMessage can still delete
                    // it.
                    override fun onResult(model: SendMessageModel) {
                        var message = model.message
                        if (message != null) {
                            message.lecture_id = msg.lecture_id
                        } else {
                            message = msg
                        }
                        LectureEventReporter.reportLecture(lectureId, message.type)
                        IMEventPoster.postFailed(message, lectureId)
                        LocalDataManager.getInstance().deleteRecordMessage(voice.name)
                        if (voice.exists()) {
                            voice.delete()
                        }
                        IMEventPoster.postDanmakuClear(lectureId)
                    }
                })
    }

    /**
     * Must run before menuItemList or handleMenuItem is used. Each call replaces all bound state,
     * so one helper serves one message at a time.
     */
    fun bind(adapter: ClassroomAdapter, lectureId: Int, msg: IMMessage, isHost: Boolean, isAdmin: Boolean, position: Int, messageRecyclerView: RecyclerView) {
        this.classroomAdapter = adapter
        this.lectureId = lectureId
        this.imMessage = msg
        this.isHost = isHost
        this.isAdmin = isAdmin
        this.position = position
        this.messageRecyclerView = messageRecyclerView
    }

    /**
     * Implemented by the host screen for the two actions this helper delegates rather than
     * performing itself.
     */
    interface MessageActionCallback {
        fun resendMessage(message: IMMessage, position: Int)

        fun showManualMsgList(message: IMMessage, from: String)
    }
}
