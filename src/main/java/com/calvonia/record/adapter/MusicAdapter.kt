/*
 * Binds each background-music row: its title, duration, a play button, a use button and a cover
 * image. Callers set playingPosition, usingPosition and isPlaying. The two position setters redraw
 * every row, and each bind compares the row's adapter position with them to choose icons and
 * highlight. Clicks on the play and use buttons are registered for the adapter's child-click
 * handling.
 */
package com.calvonia.record.adapter

import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.R
import com.calvonia.base.adapter.WeikeQuickAdapter
import com.calvonia.record.model.Music
import me.shetj.qmui.layout.QMUIRelativeLayout

class MusicAdapter(date: ArrayList<Music>) : WeikeQuickAdapter<Music, BaseViewHolder>(R.layout.item_music_view, date) {

    private var playing = false

    /**
     * -1 means no row is in use, and any assignment, even of the same value, redraws all rows.
     */
    var usingPosition = -1
        set(usingPosition) {
            field = usingPosition
            notifyDataSetChanged()
        }

    var playingPosition = -1
        set(playingPosition) {
            field = playingPosition
            notifyDataSetChanged()
        }

    override fun convert(helper: BaseViewHolder?, item: Music?) {
        bindMusic(helper, item)
    }

    /**
     * Unlike the position setters, this does not redraw, so a change appears only once rows are
     * rebound, for example by setting playingPosition afterwards.
     */
    var isPlaying: Boolean
        get() = playing
        set(playing) {
            this.playing = playing
        }

    protected fun bindMusic(helper: BaseViewHolder?, music: Music?) {
        if (music == null) {
            return
        }
        val viewHolder = helper?.setText(R.id.tv_name, music.title)?.setText(R.id.tv_time, music.duration)
            ?.addOnClickListener(R.id.iv_play)?.addOnClickListener(R.id.btn_using_bgm)
        if (helper != null && viewHolder != null) {
            // 音效播放
            val logoResId: Int
            // Recycled views may still carry a spin from another row, so each non-spinning branch
            // clears it; rows other than playingPosition show the play icon.
            if (helper.adapterPosition != playingPosition) {
                helper.getView<ImageView>(R.id.iv_play)?.clearAnimation()
                logoResId = R.drawable.icon_record_bg_music_play
            } else if (playing) {
                // The playing row spins the loading icon while playing is true; when it is false,
                // the row shows the pause icon.
                helper.getView<ImageView>(R.id.iv_play)?.startRotation()
                logoResId = R.drawable.icon_record_bg_music_loading
            } else {
                helper.getView<ImageView>(R.id.iv_play)?.clearAnimation()
                logoResId = R.drawable.icon_record_bg_music_pause
            }
            val imageHolder = viewHolder.setImageResource(R.id.iv_play, logoResId)

            // 音效使用
            val resId: Int
            // Loading outranks selection, so a row that is both loading and in use shows the
            // loading background.
            if (music.isLoading) {
                resId = R.drawable.bg_btn_loading_using_bgm
            } else if (helper.adapterPosition == usingPosition) {
                resId = R.drawable.bg_btn_cancel_using_bgm
            } else {
                resId = R.drawable.bg_btn_using_bgm
            }
            imageHolder?.setImageResource(R.id.btn_using_bgm, resId)
                ?.getView<QMUIRelativeLayout>(R.id.qmui_rl_item_music_root)
                ?.let {
                    // The border highlight uses the same position test as the use button, so the
                    // two always agree.
                    MusicItemStyle.applySelected(it, helper.adapterPosition == usingPosition)
                }
        }

        // 图片加载
        Glide.with(mContext).load(music.imgUrl)
            .apply(
                getRequestOptions().placeholder(R.drawable.icon_music_logo_def)
                    .error(R.drawable.icon_music_logo_def)
            )
            .into(helper!!.getView<ImageView>(R.id.iv_logo))
    }

    /**
     * The view makes a full turn about its centre every 1.5 s at constant speed, repeating until
     * clearAnimation is called.
     */
    private fun ImageView.startRotation() {
        val rotationAnimation =
            RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f).apply {
                duration = 1500
                repeatCount = Animation.INFINITE
                repeatMode = Animation.RESTART
                interpolator = LinearInterpolator()
            }
        this.startAnimation(rotationAnimation)
    }

    /**
     * 定位目前在用背景音乐
     */
    fun locateUsingMusic(bgMusic: Music) {
        // Rows are matched by url and the first match wins; if none matches, usingPosition keeps
        // its old value and no redraw happens.
        for (music in data) {
            if (music.url == bgMusic.url) {
                usingPosition = data.indexOf(music)
                break
            }
        }
    }
}
