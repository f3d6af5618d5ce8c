/*
 * Binds play-list rows with the lecture name, coloring the name and showing the animation only for
 * the row whose lecture id equals playingLectureId, which the caller sets.
 */
package com.calvonia.player.adapter;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.player.model.BgPlayerModel;

public class PlayListAdapter extends WeikeQuickAdapter<BgPlayerModel, BaseViewHolder> {

    private int playingLectureId;

    /**
     * Stores the id without notifying the adapter, so visible rows change only when they are
     * rebound.
     */
    public void setPlayingLectureId(int playingLectureId) {
        this.playingLectureId = playingLectureId;
    }

    @Override
    protected void convert(BaseViewHolder helper, BgPlayerModel item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, BgPlayerModel item) {
        if (item == null) {
            return;
        }
        helper.setText(R.id.name, item.getLectureName());
        helper.setTextColor(R.id.name, getColorById(playingLectureId == item.getLectureId() ? R.color.weike_main_color : R.color.weike_text_third));
        setAnimationVisible((ImageView) helper.getView(R.id.live_anim), playingLectureId == item.getLectureId());
    }

    protected PlayListAdapter() {
        super(null);
    }
}
