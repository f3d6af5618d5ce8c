/*
 * Lists quality options in item_video_speed_list_2, showing each display name. The option whose
 * format code equals the selected key gets the highlight background and weike_second_color text,
 * and the rest get a transparent background and white text. The key lives in the adapter and is
 * read on every bind.
 */
package com.calvonia.base.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.widget.dialog.QualityOption;

import java.util.List;

public class VideoActivityVideoListAdapter extends WeikeQuickAdapter<QualityOption, BaseViewHolder> {
    private String selectedKey;

    public VideoActivityVideoListAdapter(@Nullable List<QualityOption> data) {
        super(R.layout.item_video_speed_list_2, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, QualityOption item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, QualityOption item) {
        helper.setText(R.id.content, item.getDisplayName());
        // selectedKey must be set to a non-null value before any row binds, because equals is
        // called on it. A null format code simply fails to match.
        helper.setBackgroundRes(R.id.content, selectedKey.equals(item.getFormatCode()) ? R.drawable.bg_item_speed_default : R.drawable.dialog_fragment_transparent_bg);
        helper.setTextColor(R.id.content, getColorById(selectedKey.equals(item.getFormatCode()) ? R.color.weike_second_color : R.color.white));
    }

    public void setSelectedKey(String selectedKey) {
        this.selectedKey = selectedKey;
    }

}
