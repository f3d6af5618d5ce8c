package com.calvonia.lecture.activity

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.support.v4.view.animation.FastOutLinearInInterpolator
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.animation.BaseAnimation
import com.calvonia.classroom.helper.CallReceiver
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.MsgPromotionModel
import com.calvonia.lecture.adapter.MsgAndDiscussAdapter
import com.calvonia.lecture.fragment.DanmukuManagerBSDialogFragment
import com.calvonia.util.scrollToLast
import com.calvonia.util.showOrHideWithScale
import com.calvonia.utils.livepush.LivePushManager
import io.reactivex.functions.Predicate
import java.util.LinkedList

class LiveLectureActivity {
    private class PanelCloseClickListener(private val panel: TextView, val activity: LiveLectureActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Jumps to the latest message and clears userScrolling before hiding the panel.
            activity.msgRecycler?.let {
                it.scrollToLast()
            }
            activity.userScrolling = false
            panel.showOrHideWithScale(false)
        }
    }

    private object LiveClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            LivePushManager.pauseLive()
        }
    }

    /**
     * An incoming phone call pauses the live push.
     */
    private object CallStateListener : CallReceiver.CallListener {

        override fun onIncomingCall() {
            LivePushManager.pauseLive()
        }
    }

    /**
     * Returns a new empty list on each call, so every list starts empty and is never shared.
     */
    private object DanmukuListInitializer : () -> LinkedList<MsgPromotionModel> {
        override fun invoke(): LinkedList<MsgPromotionModel> {
            return LinkedList<MsgPromotionModel>()
        }
    }

    /**
     * Drops empty message batches so downstream handlers only see lists with at least one item.
     */
    private object NonEmptyListFilter : Predicate<List<IMMessage>> {
        override fun test(list: List<IMMessage>): Boolean {
            return list.isNotEmpty()
        }
    }

    private object RewardListInitializer : () -> LinkedList<MsgPromotionModel> {
        override fun invoke(): LinkedList<MsgPromotionModel> {
            return LinkedList<MsgPromotionModel>()
        }
    }

    private object PurchaseListInitializer : () -> LinkedList<MsgPromotionModel> {
        override fun invoke(): LinkedList<MsgPromotionModel> {
            return LinkedList<MsgPromotionModel>()
        }
    }

    /**
     * Returning true consumes every touch, so the view's own touch handling and anything
     * underneath never receive it.
     */
    private object ConsumeTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    private object BlockTouchListener : View.OnTouchListener {
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            return true
        }
    }

    private class MessageItemClickListener(private val msgAdapter: MsgAndDiscussAdapter, private val recycler: RecyclerView, val activity: LiveLectureActivity) : BaseQuickAdapter.OnItemClickListener {
        override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
            // Only managers or preview mode react to item taps; everyone else gets no action.
            if (!msgAdapter.isManager() && !msgAdapter.isPreview()) {
                return
            }
            // Assumes every adapter item is an IMMessage; any other type throws
            // ClassCastException.
            val msg = adapter.data[position] as IMMessage
            // These null checks guard the !! dereferences in the "discuss" branch; a missing
            // classroom, liveroom or lecture ignores the tap.
            activity.mLiveHelper.classroomInfo ?: return
            activity.mLiveHelper.classroomInfo?.liveroom ?: return
            activity.mLiveHelper.classroomInfo?.lecture ?: return
            // A "from" value other than "message" or "discuss" does nothing.
            when (msg.from) {
                "message" -> activity.showTeacherMsgList(msg.id)
                "discuss" -> DanmukuManagerBSDialogFragment.newInstance(activity.mLiveHelper.classroomInfo!!.liveroom!!.id, activity.mLiveHelper.classroomInfo!!.lecture.id, msg, activity.mLiveHelper.isLecturer() || activity.mLiveHelper.isManager()).show(activity.supportFragmentManager, "DanmukuManagerBSDialogFragment")
            }
        }
    }

    /**
     * Slides in from the right edge, holds, then slides out to the left. With a 1080 px root
     * width, translationX goes 1080 to 0, then 0 to -1080. A null view throws.
     */
    private class SlideRightAnimation(private val mCreateDuration: Long, private val mBetweenDuration: Long, private val mDisappearDuration: Long) : BaseAnimation {
        override fun getAnimators(view: View?): Array<Animator> {
            val slideInAnimatorSet = AnimatorSet()

            //slide appear animator
            val slideAppearAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    *floatArrayOf(view!!.rootView.width.toFloat(), 0f))
                    .apply {
                        duration = mCreateDuration
                        interpolator = FastOutLinearInInterpolator()
                    }

            // slide disappear animator
            val slideDisappearAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    *floatArrayOf(0f, -view.rootView.width.toFloat()))
                    .apply {
                        // With playSequentially the exit waits for the entry to end. This delay is
                        // the hold time, so the total is create + between + disappear.
                        startDelay = mBetweenDuration
                        duration = mDisappearDuration
                        interpolator = AccelerateInterpolator()
                    }

            slideInAnimatorSet.playSequentially(slideAppearAnimator, slideDisappearAnimator)
            return arrayOf(slideInAnimatorSet)
        }
    }

    private class SlideLeftAnimation(private val mCreateDuration: Long, private val mBetweenDuration: Long, private val mDisappearDuration: Long) : BaseAnimation {
        override fun getAnimators(view: View?): Array<Animator> {
            val slideInAnimatorSet = AnimatorSet()

            //slide appear animator
            val slideAppearAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    *floatArrayOf(view!!.rootView.width.toFloat(), 0f))
                    .apply {
                        duration = mCreateDuration
                        interpolator = FastOutLinearInInterpolator()
                    }

            // slide disappear animator
            val slideDisappearAnimator = ObjectAnimator.ofFloat(view, "translationX",
                    *floatArrayOf(0f, -view.rootView.width.toFloat()))
                    .apply {
                        startDelay = mBetweenDuration
                        duration = mDisappearDuration
                        interpolator = AccelerateInterpolator()
                    }

            slideInAnimatorSet.playSequentially(slideAppearAnimator, slideDisappearAnimator)
            return arrayOf(slideInAnimatorSet)
        }
    }

    private class SlideAndFadeAnimation(private val mTranYDuration: Long, private val mFadeDuration: Long,
                                        private val mFadeStartDelay: Long, private val mDuration: Long) : BaseAnimation {
        override fun getAnimators(view: View?): Array<Animator> {
            val animatorSet = AnimatorSet()

            // translation animator
            val tranYAnimator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                    -view!!.rootView.width.toFloat(), 0f)
                    .setDuration(mTranYDuration)

            // fade out
            view.alpha = 1F
            val fadeOutAnimator = ObjectAnimator.ofFloat(view, View.ALPHA, 0f)
                    .setDuration(mFadeDuration)
                    .apply {
                        startDelay = mFadeStartDelay
                    }

            animatorSet.duration = mDuration
            animatorSet.playSequentially(tranYAnimator, fadeOutAnimator)
            return arrayOf(animatorSet)
        }

    }
}
