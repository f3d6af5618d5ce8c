/*
 * Renders one feed item's play state in one of two row layouts, chosen by the item's module_style.
 * setPlayState first writes the state into playModel, and the update methods then read it back
 * from there. So playModel must be set before any state arrives; with it null nothing is stored
 * and no style matches. BgPlayerController finds the holder for an item by comparing this
 * playModel with its current item.
 */
package com.calvonia.main.utils

import android.animation.ValueAnimator
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.main.model.FindSubjectModel

// play states: 101 playing, 102 paused, 103 stopped, 104 loading
class BgPlayerViewHolder(view: View) : BaseViewHolder(view) {

    /**
     * Item this row currently shows; BgPlayerController redraws the row only while this equals its
     * current item.
     */
    var playModel: FindSubjectModel? = null

    /**
     * Styles other than the two below only record the state without redrawing anything.
     */
    fun setPlayState(playState: Int) {
        playModel?.playState = playState
        // "10": hot range style, "12": weekly featured style
        when (playModel?.module_style) {
            "10" -> {
                updateStatusIcon()
            }
            "12" -> {
                updatePlayText()
            }
            else -> {
            }
        }
    }

    /**
     * Defaults (play icon, main text colour) cover 103, 102 and any unknown state. 101 shows the
     * pause icon and 104 the loading icon, both with the highlight colour.
     */
    fun updateStatusIcon() {
        var textColorId = R.color.weike_text_main
        var imageId = R.drawable.ic_play_btn_model_hot_range
        when (playModel?.playState) {
            101 -> {
                imageId = R.drawable.ic_pause_btn_model_hot_range
                textColorId = R.color.text_color_playing_hot_range_find_fragment
            }
            104 -> {
                imageId = R.drawable.ic_loading_btn_model_hot_range
                textColorId = R.color.text_color_playing_hot_range_find_fragment

            }
            102 -> {
                textColorId = R.color.weike_text_main
            }
        }

        setTextColor(com.shifang.edu.R.id.tv_title, ContextCompat.getColor(itemView.context, textColorId))
        setImageResource(R.id.iv_btn_play_status, imageId)

        if (playModel?.playState == 104) {
            val iv_btn_play_status = getView<ImageView>(R.id.iv_btn_play_status)
            iv_btn_play_status?.let {
                // Spins the icon a full turn about its centre every 1500 ms at constant speed,
                // repeating until the else branch clears it once the state leaves 104.
                val ra = RotateAnimation(
                    0f,
                    360f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f
                )
                ra.duration = 1500
                ra.repeatCount = ValueAnimator.INFINITE
                ra.repeatMode = ValueAnimator.RESTART
                ra.interpolator = LinearInterpolator()
                it.startAnimation(ra)
            }
        } else {
            val iv_btn_play_status = getView<ImageView>(R.id.iv_btn_play_status)
            iv_btn_play_status?.clearAnimation()
        }
    }

    /**
     * Chooses a label and an icon per state. 102, 103 and unknown states all fall to the play
     * label and icon.
     */
    fun updatePlayText() {
        val btnText = when (playModel?.playState) {
            101 -> "暂停"
            104 -> "加载中"
            102 -> "播放"
            else -> "播放"
        }

        setText(R.id.tv_btn_play, btnText)

        val imageResource = when (playModel?.playState) {
            101 -> R.drawable.ic_btn_pause_weekly_featured_home_fragment
            104 -> R.drawable.ic_btn_loading_weekly_featured_home_fragment
            102 -> R.drawable.ic_btn_play_weekly_featured_home_fragment
            else -> R.drawable.ic_btn_play_weekly_featured_home_fragment
        }

        setImageResource(R.id.iv_btn_play_status, imageResource)
        if (playModel?.playState == 104) {
            val iv_btn_play_status = getView<ImageView>(R.id.iv_btn_play_status)
            iv_btn_play_status?.let {
                // The icon's background is dropped while loading, and this method does not restore
                // it when the state changes.
                iv_btn_play_status.background = null
                val ra = RotateAnimation(
                    0f,
                    360f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f,
                    RotateAnimation.RELATIVE_TO_SELF,
                    0.5f
                )
                ra.duration = 1500
                ra.repeatCount = ValueAnimator.INFINITE
                ra.repeatMode = ValueAnimator.RESTART
                ra.interpolator = LinearInterpolator()
                it.startAnimation(ra)
            }
        } else {
            val iv_btn_play_status = getView<ImageView>(R.id.iv_btn_play_status)
            iv_btn_play_status?.clearAnimation()
        }
    }
}
