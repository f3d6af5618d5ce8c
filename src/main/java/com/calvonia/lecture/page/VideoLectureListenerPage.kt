/*
 * Video lecture page for listeners. A LectureActionBar handles the lecture actions, and the page
 * itself runs a follow bar for the lecture's source live room, falling back to the plain live
 * room. Presenter messages arrive in updateView. Code 1 fills the follow bar, shows the trial
 * toggle only to managers, passes lectureInfo to the bar and then loads channel lectures. Codes 33
 * and 34 set the follow button. Tapping the avatar or name opens the room details. The follow
 * button either follows at once or asks before unfollowing, and both paths patch lectureInfo.role
 * locally in their callbacks.
 */
package com.calvonia.lecture.page

import android.os.Message
import android.support.constraint.ConstraintLayout
import android.support.transition.Scene
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.lecture.helper.LectureActionHelper
import com.calvonia.lecture.helper.LectureActionBar
import com.calvonia.lecture.helper.LecturePresenter
import com.calvonia.util.isManager
import com.widget.dialog.CustomDialog

/**
 * Video page that pairs LectureActionBar with a follow bar for the lecture's live room.
 * listener may be null; calls made here through it are then skipped.
 */
class VideoLectureListenerPage(mContext: BaseActivity, override val sceneRoot: ViewGroup, private val listener: LecturePresenter?) : BaseVideoPage(mContext) {
    private val activity: BaseActivity = mContext
    /**
     * The same inflated layout serves as contentView, as the root returned by getRootLayout, and
     * as the content of every transition Scene.
     */
    private val rootLayout = LayoutInflater.from(activity).inflate(R.layout.page_video_lecture_listener, null) as ConstraintLayout
    private val helper: LectureActionBar

    //关注相关
    private var avatarView: ImageView? = null
    /**
     * The follow-bar views stay null until bindSubscribeViews runs. Every use goes through ?.
     * except the avatar load.
     */
    private var nameView: TextView? = null
    private var followerCountView: TextView? = null
    private var followButton: TextView? = null
    private var organizationIcon: ImageView? = null

    private var playChangeView: TextView? = null

    /**
     * All views must be bound here, because updateView code 1 writes into them.
     */
    init {
        helper = LectureActionBar(activity, this, rootLayout, listener)
        attach()
        bindSubscribeViews(rootLayout)
        helper.bindViews()
        playChangeView = rootLayout.findViewById(R.id.tv_play_change)
        // Only managers see this button (code 1 in updateView sets that). Tapping it asks the
        // presenter to toggle trial mode.
        playChangeView?.setOnClickListener {
            listener?.toggleTrialMode()
        }
    }

    override fun getMContext(): BaseActivity = activity

    override val contentView: ViewGroup get() = rootLayout

    override val presenter: LecturePresenter? get() = listener

    fun getRootLayout(): ConstraintLayout = rootLayout

    /**
     * Each call builds a new Scene that places rootLayout inside sceneRoot.
     */
    override fun getTransitionScene(): Scene = Scene(sceneRoot, rootLayout)

    private fun bindSubscribeViews(view: View) {
        avatarView = view.findViewById(R.id.subscribeAvatar)
        nameView = view.findViewById(R.id.subscribeName)
        followerCountView = view.findViewById(R.id.subscribeSum)
        organizationIcon = view.findViewById(R.id.subscribeOrganization)
        followButton = view.findViewById(R.id.subscribeBtn)

        // The page is the click listener, and onClick dispatches on the view id. The follower
        // count and organization icon get no listener.
        avatarView?.setOnClickListener(this)
        nameView?.setOnClickListener(this)
        followButton?.setOnClickListener(this)
    }

    override fun updateView(msg: Message) {
        super.updateView(msg)
        // message codes sent by the presenter
        when (msg.what) {
            1 -> {
                bindLiveroomInfo()
                // The trial toggle is re-evaluated on every code 1, so a change in role hides or
                // shows it again.
                if (isManager(lectureInfo)) {
                    playChangeView?.visibility = View.VISIBLE
                } else {
                    playChangeView?.visibility = View.GONE
                }
                helper.setLectureInfo(lectureInfo)
                listener?.loadChannelLectures()
            }
            17 -> {
                helper.onMessage(msg)
            }
            28 -> {
                helper.showDiscussDialog()
            }
            33 -> {
                setFollowState(true)
            }
            34 -> {
                setFollowState(false)
            }
            35 -> {
                helper.onPause()
            }
            else -> {

            }
        }
    }

    override fun onClick(v: View?) {
        super.onClick(v)
        when (v?.id) {
            R.id.subscribeAvatar, R.id.subscribeName -> {
                openLiveroomDetail()
            }

            R.id.subscribeBtn -> {
                showFollowLiveroomDialog()
            }
        }
    }

    private fun bindLiveroomInfo() {
        // If there is no lectureInfo yet, the follow bar keeps whatever it showed before.
        val model = lectureInfo ?: return
        val role = model.role
        // Managers get no follow button, but setFollowState still updates its text and selection.
        if (role.isIs_manager) {
            followButton?.visibility = View.GONE
        } else {
            followButton?.visibility = View.VISIBLE
        }
        setFollowState(model.role.isIs_fans)
        // If both src_liveroom and liveroom are null, the name, avatar, icon and count keep their
        // previous values.
        val liveroom = model.src_liveroom ?: model.liveroom ?: return
        nameView?.text = liveroom.name
        Glide.with(getMContext()).asBitmap()
                .load(liveroom.avatar_url)
                .into(avatarView!!)

        // The icon is made visible first, so that a room with verify_type 1 or 2 undoes a GONE
        // left by an earlier call.
        organizationIcon?.visibility = View.VISIBLE
        // verify_type 1 shows the person badge, 2 shows the organization badge, and any other
        // value hides the icon.
        when (liveroom.verify_type) {
            1 -> {
                organizationIcon?.setImageDrawable(ContextCompat.getDrawable(getMContext(), R.drawable.ic_vip_person))
            }
            2 -> {
                organizationIcon?.setImageDrawable(ContextCompat.getDrawable(getMContext(), R.drawable.ic_vip_organization))
            }
            else -> {
                organizationIcon?.visibility = View.GONE
            }
        }
        followerCountView?.text = formatFollowerCount(liveroom.follower_count)
    }

    /**
     * Selection is inverted relative to the follow state. A followed room gives an unselected
     * button, and a room not followed gives a selected one.
     */
    private fun setFollowState(followed: Boolean) {
        if (followed) {
            followButton?.text = getMContext().getString(R.string.liveroom_followed)
            followButton?.isSelected = false
        } else {
            followButton?.text = getMContext().getString(R.string.liveroom_follow)
            followButton?.isSelected = true
        }
    }

    /**
     * Counts of 10000 and above use the vague string with count / 10000 truncated, so 25000 gives
     * 2 and 10000 gives 1. Lower counts use the exact string, so 9999 stays 9999.
     */
    private fun formatFollowerCount(count: Int) = if (count >= 10000) {
        val countStr = getMContext().getString(R.string.liveroom_vague_follows)
        String.format(countStr, count / 10000)
    } else {
        val countStr = getMContext().getString(R.string.liveroom_definite_follows)
        String.format(countStr, count)
    }

    private fun showFollowLiveroomDialog() {
        // The branch is chosen from the locally held isIs_fans, which the callbacks below keep in
        // sync.
        lectureInfo ?: return
        val role = lectureInfo!!.role
        if (role.isIs_fans) {
            CustomDialog.Builder(getMContext())
                    .setTitle(R.string.sure_to_unfollow_title)
                    .setContent(R.string.sure_to_unfollow_tips)
                    .setNegativeText(R.string.cancel)
                    .setPositiveText(R.string.affirm)
                    .setPositiveListener(object : CustomDialog.ButtonClickListener {
                        override fun onClick(dialog: CustomDialog, input: String) {
                            // The id is read when the dialog is confirmed, with src_liveroom
                            // preferred. lectureInfo!! throws if lectureInfo became null, or if
                            // src_liveroom is absent and liveroom is null.
                            val id = lectureInfo?.src_liveroom?.id ?: lectureInfo!!.liveroom.id
                            LectureActionHelper.unfollowLiveroom(getMContext(), id) {
                                // The local role is patched and the button redrawn inside the
                                // callback given to LectureActionHelper. No new lectureInfo is
                                // loaded.
                                lectureInfo?.role?.isIs_fans = false
                                setFollowState(false)
                            }
                        }
                    })
                    .show()
        } else {
            val id = lectureInfo?.src_liveroom?.id ?: lectureInfo!!.liveroom.id
            // Following needs no confirmation. Only unfollowing shows the dialog.
            LectureActionHelper.followLiveroom(getMContext(), id) {
                lectureInfo?.role?.isIs_fans = true
                setFollowState(true)
            }
        }
    }

    override fun detach() {
        super.detach()
        // The helper is released after base detach, in the same order as on the audio page.
        helper.release()
    }

    override fun handleBackPress(): Boolean {
        // Reports not playing whenever helper.handleBackPress() is false, whatever the base class says.
        return if (helper.handleBackPress()) super.handleBackPress() else false
    }
}
