/*
 * Fetches a channel's featured notes and the user's own notes, hands each result to the fragment,
 * and records whether it came back non-empty. When both results are empty, the activity is told to
 * drop the note tab. A per-channel preference tracks the red dot, and the companion holds like,
 * unlike and delete requests that need no presenter state.
 */
package com.calvonia.channel.studynote

import android.content.Context
import android.widget.ImageView
import com.calvonia.channel.activity.ChannelDetailActivity
import com.calvonia.channel.fragment.StudyNotesFragment
import com.calvonia.classroom.helper.ImagePreviewHelper
import com.calvonia.classroom.model.StudyNoteMsgList
import com.calvonia.config.preference.PreferenceHelper
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.network.observer.ToastDialogObserver
import com.widget.dialog.CustomDialog
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean

class StudyNotePresenter(private val activity: ChannelDetailActivity,
                         private val studyNotesFragment: StudyNotesFragment,
                         private val channelId: Int) {

    val notifyOnce = AtomicBoolean(true)

    /**
     * Read once at construction from the key checkShowRed_<channelId>; a channel that was never
     * cleared defaults to true.
     */
    var showRedDot = PreferenceHelper.getBoolean("checkShowRed_$channelId", true)
        private set

    /**
     * hasDiscuss starts true and hasMyNote starts false. An empty featured result arriving first
     * hides the tab without waiting for loadMyNotes, while an empty own-note result arriving first
     * waits for the featured list.
     */
    private var hasDiscuss = true
    private var hasMyNote = false

    private val noteHelper = ImagePreviewHelper(activity)

    fun loadNotes(callback: ((Boolean) -> Unit)?) {
        // The callback gets true before the fragment is updated, and false on failure, when the
        // flags keep their previous values.
        ApiService.getInstance().getStudyNotes(channelId, HashMap()).subscribe(object : ToastDialogObserver<StudyNoteMsgList>(activity) {
            override fun onResult(t: StudyNoteMsgList) {
                callback?.invoke(true)
                studyNotesFragment.addFeaturedNote(t)
                hasDiscuss = t.discusses.isNotEmpty()
                if (!hasDiscuss) notifyNoteFragmentHidden()
            }

            override fun onFailure(e: ApiException?) {
                callback?.invoke(false)
            }
        })
    }

    fun loadMyNotes(callback: ((Boolean) -> Unit)?) {
        ApiService.getInstance().getStudyNotesV2(channelId, HashMap()).subscribe(object : ToastDialogObserver<StudyNoteMsgList>(activity, false) {
            override fun onResult(t: StudyNoteMsgList) {
                callback?.invoke(true)
                // Managers skip adding their own notes, but an empty result still counts toward
                // hiding the tab.
                if (!activity.isManager) {
                    studyNotesFragment.addMyNote(t)
                }
                hasMyNote = t.discusses.isNotEmpty()
                if (!hasMyNote) notifyNoteFragmentHidden()
            }

            override fun onFailure(e: ApiException?) {
                callback?.invoke(false)
            }
        })
    }

    fun clearRedDot() {
        // The preference is written only while the dot is still due, so repeated calls do nothing.
        if (showRedDot) {
            PreferenceHelper.putBoolean("checkShowRed_$channelId", false)
            showRedDot = false
        }
    }

    fun isNoteEmpty(): Boolean = !hasDiscuss && !hasMyNote

    /**
     * With no source view, the helper's previewImages is used; otherwise showImages opens from the
     * tapped view.
     */
    fun previewImages(view: ImageView?, urls: ArrayList<String>, position: Int) {
        if (view == null) {
            noteHelper.previewImages(urls, position)
        } else {
            noteHelper.showImages(view, urls, position)
        }
    }

    // Hides the note tab only once, when both note lists turned out empty
    private fun notifyNoteFragmentHidden() {
        if (!hasDiscuss && !hasMyNote) {
            // compareAndSet lets only the first caller that finds both flags false reach
            // notShowNoteFragment.
            if (notifyOnce.compareAndSet(true, false)) {
                activity.notShowNoteFragment()
            }
        }
    }

    companion object {

        fun likeNote(context: Context, cancel: Boolean, ownerId: Int, noteId: Int, callback: ((Boolean) -> Unit)?) {
            // The callback gets the resulting liked state: cancel=true gives false and
            // cancel=false gives true. On failure it is never called.
            val action = if (cancel) "cancel_like" else "like"
            ApiService.getInstance().postAction(ownerId, noteId, action).subscribe(object : ToastDialogObserver<Any>(context) {
                override fun onResult(t: Any) {
                    callback?.invoke(!cancel)
                }

                override fun onFailure(e: ApiException?) {
                    // failures are ignored here
                }
            })
        }

        fun confirmDelete(context: Context, filterState: Int, ownerId: Int, noteId: Int, callback: (() -> Unit)?) {
            // filterState 1 marks a featured note, so its dialog warns that the featured copy goes
            // too; both dialogs delete only on the positive button.
            if (filterState == 1) {
                CustomDialog.Builder(context)
                        .setTitle("确定删除心得?")
                        .setContent("该心得已被设为精选，精选区的对应心得也将一并删除？")
                        .setShowChoiceInput(true)
                        .setNegativeText("取消")
                        .setPositiveText("确定")
                        .setPositiveListener { _, _ -> deleteNote(context, ownerId, noteId, callback) }
                        .show()
            } else {
                CustomDialog.Builder(context)
                        .setTitle("温馨提示")
                        .setContent("确定要删除心得吗？")
                        .setShowChoiceInput(true)
                        .setNegativeText("取消")
                        .setPositiveText("确定")
                        .setPositiveListener { _, _ -> deleteNote(context, ownerId, noteId, callback) }
                        .show()
            }
        }

        private fun deleteNote(context: Context, ownerId: Int, noteId: Int, callback: (() -> Unit)?) {
            // The callback runs only on success; no failure handling is overridden here.
            ApiService.getInstance().deleteDiscuss(ownerId, noteId, HashMap(0)).subscribe(object : LoadingObserver<Any>(context) {
                override fun onSuccess(o: Any) {
                    callback?.invoke()
                }
            })
        }
    }
}
