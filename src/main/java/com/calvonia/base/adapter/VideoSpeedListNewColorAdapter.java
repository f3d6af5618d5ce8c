/*
 * Lists playback speeds in item_video_speed_list, formatting each value with
 * speed_video_rate_content. The entry equal to the current speed is coloured
 * weike_base_main_btn_bg_normal2 and every other entry record_item_text_color. The stored speed
 * starts at 0 and is read only when a row binds.
 */
package com.calvonia.base.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;

import java.util.List;

public class VideoSpeedListNewColorAdapter extends WeikeQuickAdapter<Float, BaseViewHolder> {
    private float speed;

    public VideoSpeedListNewColorAdapter(@Nullable List<Float> data) {
        super(R.layout.item_video_speed_list, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Float item) {
        bindSpeed(helper, item);
    }

    protected void bindSpeed(BaseViewHolder helper, Float item) {
        helper.setText(R.id.content, getFormattedString(R.string.speed_video_rate_content, item));
        // The entry is unboxed and compared exactly, so 1.5F matches only 1.5F, and a null entry
        // throws.
        helper.setTextColor(R.id.content, getColorById(speed == item ?
                R.color.weike_base_main_btn_bg_normal2 : R.color.record_item_text_color));
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
