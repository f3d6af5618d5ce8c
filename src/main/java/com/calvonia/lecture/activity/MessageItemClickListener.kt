/*
 * Handles taps on message list items by reading the tapped IMMessage and branching on its from
 * value, but only once the activity's classroom info, with its liveroom and lecture, is loaded.
 */
package com.calvonia.lecture.activity

import android.support.v7.widget.RecyclerView
import android.view.View

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.AppCache
import com.calvonia.classroom.model.IMMessage
import com.calvonia.lecture.fragment.DanmukuManagerBSDialogFragment

class MessageItemClickListener(
        private val recyclerView: RecyclerView,
        private val activity: LiveLectureStudentActivity
) : BaseQuickAdapter.OnItemClickListener {
    override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
        // Throws ClassCastException if the tapped item is not an IMMessage.
        val message = adapter.getData()[position] as IMMessage

        // All three must be present because the discuss branch dereferences them with !!.
        if (activity.mLiveHelper.classroomInfo == null || activity.mLiveHelper.classroomInfo?.liveroom == null || activity.mLiveHelper.classroomInfo?.lecture == null) {
            return
        }

        val recallId = message.from
        if (recallId != null) {
            // Only "message" and "discuss" act; any other value, or a null from, makes the tap do
            // nothing.
            when (recallId) {
                "message" -> {
                    activity.showTeacherMsgListDialog(message.id)
                    return
                }

                "discuss" -> {
                    // The dialog opens only when the message's account id equals the current
                    // AppCache account id; a message with no account is ignored.
                    if (message.account == null || message.account.id != AppCache.getAccount().id) {
                        return
                    }

                    // The last argument is true when the current user is lecturer or manager.
                    DanmukuManagerBSDialogFragment.newInstance(
                            activity.mLiveHelper.classroomInfo!!.liveroom!!.id,
                            activity.mLiveHelper.classroomInfo!!.lecture.id,
                            message,
                            activity.mLiveHelper.isLecturer || activity.mLiveHelper.isManager
                    ).show(activity.supportFragmentManager, "DanmukuManagerBSDialogFragment")
                    return
                }
            }
        }
    }
}
