/*
 * Drives the note list screen. Each method fires one ApiService request and reports the outcome to
 * the owning NoteListActivity through updateView, as a status string plus a Msg that pairs a type
 * string with the payload or error. Load requests report a loading status once the subscription is
 * attached, then success, load-more or error. The helper keeps the unread, all-notes and my-notes
 * totals from the latest responses and lowers them on deletes, and getCountByType maps a type
 * string back to one of these totals.
 */
package com.calvonia.classroom.helper

import android.content.Context
import android.support.annotation.Keep
import com.calvonia.MTA
import com.calvonia.classroom.activity.NoteListActivity
import com.calvonia.classroom.model.NoteDeleteModel
import com.calvonia.classroom.model.NoteListModel
import com.calvonia.classroom.model.NoteModel
import com.calvonia.classroom.model.NoteUnreadListModel
import com.calvonia.classroom.model.SendMessageModel
import com.calvonia.classroom.session.ServerTime
import com.calvonia.network.ApiService
import com.calvonia.network.LectureEventReporter
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.util.toast.ToastUtil
import io.reactivex.disposables.Disposable
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import okhttp3.MediaType
import okhttp3.RequestBody

/**
 * desc: 专门处理学习笔记列表的 Helper 类
 */

class NoteListHelper(
        val activity: NoteListActivity,
        private val lectureId: Int,
        private val manager: Boolean,
        private val liveroomId: Int)
{

    /**
     * These counters are refreshed by the load calls and lowered by deleteNote. They stay at 0
     * until the matching load succeeds, and getCountByType reads them.
     */
    private var unreadCount: Int = 0
    private var noteTotal: Int = 0
    private var myNoteTotal: Int = 0

    /**
     * Fetches the unread list for this lecture and stores lecturer_unread_note_count. Every status
     * it reports uses the type type_update_unread_list.
     */
    fun loadUnreadCount() {
        ApiService.getInstance().getNoteUnreadList(lectureId)
                .subscribe(object : ToastDialogObserver<NoteUnreadListModel>(activity){
                    // The loading status is sent as soon as the request is subscribed, before any
                    // result arrives. The super call stays first so the base observer still
                    // receives the disposable.
                    override fun addDisposable(disposable: Disposable) {
                        super.addDisposable(disposable)
                        activity.updateView("status_loading",
                                Msg("type_update_unread_list", null))
                    }

                    override fun onResult(model: NoteUnreadListModel) {
                        unreadCount = model.lecturer_unread_note_count
                        activity.updateView("status_success",
                                Msg("type_update_unread_list", model))
                    }

                    override fun onFailure(e: ApiException?) {
                        activity.updateView("status_error",
                                Msg("type_update_unread_list", e))
                    }

                })
    }

    /**
     * Page 0 is reported as status_success and any later page as status_load_more. In both cases
     * noteTotal takes the response's total. The type string is echoed back unchanged, so calls
     * routed from loadMoreByType arrive with their load-more type.
     */
    fun loadNoteList(type: String, page: Int = 0) {
        ApiService.getInstance()
                .getNoteList(lectureId, page)
                .subscribe(object : ToastDialogObserver<NoteListModel>(activity){
                    override fun addDisposable(disposable: Disposable) {
                        super.addDisposable(disposable)
                        activity.updateView("status_loading", Msg(type, null))
                    }

                    override fun onResult(model: NoteListModel) {
                        noteTotal = model.total
                        if (page == 0) {
                            activity.updateView("status_success",
                                    Msg(type, model))
                        } else {
                            val hasMore = model.has_more
                            if (hasMore == null || hasMore != 0) {
                                activity.updateView("status_load_more",
                                        Msg(type, model))
                            }
                            else {
                                activity.updateView("status_load_more",
                                        Msg(type, model))
                            }
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                        activity.updateView("status_error", Msg(type, e))
                    }
                })
    }

    /**
     * Same flow as loadNoteList, but it calls getNoteListV2 and stores the total in myNoteTotal.
     * Called with no arguments, it loads page 0 under type_update_my_note_list.
     */
    fun loadMyNoteList(type: String = "type_update_my_note_list", page: Int = 0) {
        ApiService.getInstance()
                .getNoteListV2(lectureId, page)
                .subscribe(object : ToastDialogObserver<NoteListModel>(activity){
                    override fun addDisposable(disposable: Disposable) {
                        super.addDisposable(disposable)
                        activity.updateView("status_loading", Msg(type, null))
                    }

                    override fun onResult(model: NoteListModel) {
                        myNoteTotal = model.total
                        if (page == 0) {
                            activity.updateView("status_success",
                                    Msg(type, model))
                        } else {
                            val hasMore = model.has_more
                            if (hasMore == null || hasMore != 0) {
                                activity.updateView("status_load_more",
                                        Msg(type, model))
                            }
                            else {
                                activity.updateView("status_load_more",
                                        Msg(type, model))
                            }
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                        activity.updateView("status_error", Msg(type, e))
                    }
                })
    }

    /**
     * Routes a paging request by type. The note-list load-more type goes to loadNoteList and the
     * my-note load-more type goes to loadMyNoteList, each keeping its type. Any other type starts
     * nothing and returns false; for example, loadMoreByType("type_update_my_note_list", 2)
     * returns false.
     */
    fun loadMoreByType(type: String, page: Int) : Boolean {
        when(type) {
            "type_update_note_list_load_more" -> {
                loadNoteList(type, page)
                return true
            }

            "type_update_my_note_list_load_more" -> {
                loadMyNoteList(type, page)
                return true
            }
        }
        return false
    }

    /**
     * Sends a fixed text message to the classroom through sendMessage, as multipart parts id,
     * type, from, content and ts, where ts is the formatted server time. The lectureId parameter
     * shadows the constructor's lectureId, so the caller's value is used both in the id part and
     * as the request argument.
     */
    fun notifyClassroom(lectureId : Int) {
        val map = hashMapOf<String, RequestBody>()
        val id = RequestBody.create(MediaType.parse("multipart/form-data"), lectureId.toString())
        map["id"] = id
        val type = RequestBody.create(MediaType.parse("multipart/form-data"), "text")
        map["type"] = type
        val from = RequestBody.create(MediaType.parse("multipart/form-data"), "mobile")
        map["from"] = from
        val content = RequestBody.create(MediaType.parse("multipart/form-data"), "大家可以点击课堂内右侧的【记笔记】功能，记录自己的学习笔记")
        map["content"] = content
        val tsValue = RequestBody.create(MediaType.parse("multipart/form-data"), ServerTime.formatServerTime())
        map["ts"] = tsValue
        ApiService.getInstance().sendMessage(lectureId, map).subscribe(object :
                ToastDialogObserver<SendMessageModel>(activity, true) {

            override fun onFailure(ex: ApiException) {
                // Both outcomes come back under type_send_notify_to_classroom. No loading status
                // is sent for this request.
                activity.updateView("status_error", Msg("type_send_notify_to_classroom", ex))
            }

            override fun onResult(model: SendMessageModel) {
                activity.updateView("status_success", Msg("type_send_notify_to_classroom", model))
            }

        })
    }

    /**
     * Builds the same multipart request as notifyClassroom, but with type note and the note's
     * note_id as content.
     */
    fun sendNoteToClassroom(lectureId : Int, item : NoteModel) {
        val map = hashMapOf<String, RequestBody>()
        val id = RequestBody.create(MediaType.parse("multipart/form-data"), lectureId.toString())
        map["id"] = id
        val type = RequestBody.create(MediaType.parse("multipart/form-data"), "note")
        map["type"] = type
        val from = RequestBody.create(MediaType.parse("multipart/form-data"), "mobile")
        map["from"] = from
        val content = RequestBody.create(MediaType.parse("multipart/form-data"), item.note_id.toString())
        map["content"] = content
        val tsValue = RequestBody.create(MediaType.parse("multipart/form-data"), ServerTime.formatServerTime())
        map["ts"] = tsValue
        ApiService.getInstance().sendMessage(lectureId, map).subscribe(object :
                ToastDialogObserver<SendMessageModel>(activity, true) {

            override fun onFailure(ex: ApiException) {
                activity.updateView("status_error", Msg("type_send_note_to_classroom", ex))
            }

            override fun onResult(model: SendMessageModel) {
                // The view gets the sent item rather than the server response. A note event is
                // then reported for this lecture.
                activity.updateView("status_success", Msg("type_send_note_to_classroom", item))
                LectureEventReporter.reportLecture(lectureId, "note")
            }

        })
    }

    /**
     * Does nothing when the note has no note_id. After a successful delete,
     * type_delete_unread_note lowers unreadCount, type_delete_note lowers noteTotal, and any other
     * type changes no counter; myNoteTotal is never lowered here. The item then goes back to the
     * view under the same type, and no loading status is sent.
     */
    fun deleteNote(type: String, item: NoteModel, showToast: Boolean = true) {
        val id = item.note_id ?: return
        ApiService.getInstance()
                .deleteNote(id)
                .subscribe(object : ToastDialogObserver<NoteDeleteModel>(activity, false) {

                    override fun onResult(result: NoteDeleteModel) {
                        when(type) {
                            "type_delete_unread_note" -> {
                                unreadCount--
                            }

                            "type_delete_note" -> {
                                noteTotal--
                            }
                        }
                        activity.updateView("status_success", Msg(type, item))
                        if (showToast) {
                            ToastUtil.showSuccess(activity, "删除成功")
                        }
                    }

                    override fun onFailure(e: ApiException?) {
                        activity.updateView("status_error", Msg(type, e))
                    }
                })
    }

    /**
     * Posts a block request for this helper's liveroomId with the note's account_id, and sends an
     * empty map when account_id is null. Success only shows a toast and failure is only printed.
     * The view is never updated and no delete request is made.
     */
    fun deleteAndBlockAccount(item: NoteModel) {
        val map = hashMapOf<String, Any>()
        item.account_id?.let { map["account_id"] = it }
        ApiService.getInstance().postBlockAccount(liveroomId, map).subscribe(object :
                ToastDialogObserver<Any>(activity, true) {

            override fun onResult(result: Any) {
                ToastUtil.showSuccess(activity, "删除并拉黑成功")
            }

            override fun onFailure(e: ApiException?) {
                e?.printStackTrace()
            }
        })
    }

    /**
     * Skips notes without a note_id. Otherwise it converts the ID with toInt and passes the result
     * to ExcerptObserver, which reaches the activity through this helper.
     */
    fun takeExcerpt(item: NoteModel) {
        val noteId = item.note_id?.toInt() ?: return
        ApiService.getInstance().excerptNote(noteId).subscribe(ExcerptObserver(activity, true,
                this, item))
    }

    /**
     * A named observer that holds the helper and the note. On success it shows a toast, sends
     * type_take_excerpt with the note to the view, and tracks the save with the note's msg_type.
     */
    class ExcerptObserver(context: Context,
                          showDialog: Boolean,
                          private val helper: NoteListHelper,
                          private val model: NoteModel)
        : ToastDialogObserver<Any>(context, showDialog) {

        override fun onResult(result: Any) {
            ToastUtil.showSuccess(helper.activity, "笔记摘抄成功")
            helper.activity.updateView("status_success", Msg("type_take_excerpt", model))
            MTA.trackSaveNote(model.msg_type, true, "nt_show_from_note_list")
        }

        /**
         * Errors are printed, and a non-null error has its msg shown as an error toast. No
         * status_error reaches the view.
         */
        override fun onFailure(e: ApiException?) {
            e?.printStackTrace()
            e?.let{ ToastUtil.showError(helper.activity, e.msg) }
        }

    }

    /**
     * Maps a type string to a counter. The three all-notes types read noteTotal and the two
     * my-note types read myNoteTotal. Every other string, such as type_update_unread_list or
     * type_delete_unread_note, falls through to unreadCount.
     */
    fun getCountByType(type: String) : Int {
        return when(type) {
            "type_update_note_list_load_more",
            "type_update_note_list", "type_delete_note" -> noteTotal
            "type_update_my_note_list",
            "type_update_my_note_list_load_more" -> myNoteTotal
            else -> unreadCount
        }
    }

    @Keep
    data class Msg(var type: String, var data: Any?)

    companion object {

        /**
         * These are marker annotations with no members. Because their retention is SOURCE, they
         * are dropped at compile time and add no runtime checks.
         */
        @Retention(AnnotationRetention.SOURCE)
        annotation class NoteUpdateType

        @Retention(AnnotationRetention.SOURCE)
        annotation class NoteUpdateStatus

    }

}
