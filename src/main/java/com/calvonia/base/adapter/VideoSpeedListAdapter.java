/*
 * Lists playback speeds in item_video_speed_list, formatting each value with
 * speed_video_rate_content. The entry equal to the current speed is coloured
 * weike_main_color_orange and the rest record_item_text_color. The speed is 0 until setSpeed is
 * called, and rows pick up a new value only when rebound.
 */
package com.calvonia.base.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;

import java.util.List;

public class VideoSpeedListAdapter extends WeikeQuickAdapter<Float, BaseViewHolder> {
    private float speed;

    public VideoSpeedListAdapter(@Nullable List<Float> data) {
        super(R.layout.item_video_speed_list, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Float item) {
        bindSpeed(helper, item);
    }

    protected void bindSpeed(BaseViewHolder helper, Float item) {
        helper.setText(R.id.content, getFormattedString(R.string.speed_video_rate_content, item));
        // Exact float comparison after unboxing, so a null entry throws.
        helper.setTextColor(R.id.content, getColorById(speed == item ?
                R.color.weike_main_color_orange : R.color.record_item_text_color));
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
