/*
 * Shows playback speeds as rows in item_video_speed_list_2, each formatted through
 * speed_video_rate_content. The row equal to the current speed gets the highlight background and
 * weike_second_color text, and the others get a transparent background and white text. setSpeed
 * only stores the value, so rows repaint once rebound.
 */
package com.calvonia.base.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;

import java.util.List;

public class VideoActivitySpeedListAdapter extends WeikeQuickAdapter<Float, BaseViewHolder> {
    private float speed;

    public VideoActivitySpeedListAdapter(@Nullable List<Float> data) {
        super(R.layout.item_video_speed_list_2, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Float item) {
        bindSpeed(helper, item);
    }

    protected void bindSpeed(BaseViewHolder helper, Float item) {
        helper.setText(R.id.content, getFormattedString(R.string.speed_video_rate_content, item));
        // speed == item unboxes the entry and compares floats exactly, so 1.25F matches only an
        // entry of exactly 1.25F, and a null entry throws.
        helper.setBackgroundRes(R.id.content, speed == item ? R.drawable.bg_item_speed_default : R.drawable.dialog_fragment_transparent_bg);
        helper.setTextColor(R.id.content, getColorById(speed == item ? R.color.weike_second_color : R.color.white));
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

}
