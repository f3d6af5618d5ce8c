/*
 * Lists lectures by name and highlights the one the background player reports as current. That row
 * gets an orange name and passes true to setAnimationVisible for its live-animation view. Every
 * other row gets the third text colour and passes false.
 */
package com.calvonia.lecture.adapter;

import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.base.model.BaseLectureModel;
import com.calvonia.player.BgPlayerHelper;

import java.util.List;

/**
 * 课程列表
 */

public class LectureListAdapter extends WeikeQuickAdapter {
    public LectureListAdapter(@Nullable List data) {
        super(R.layout.item_base_lecture_list, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, Object item) {
        bindLecture(holder, (BaseLectureModel) item);
    }

    protected void bindLecture(BaseViewHolder helper, BaseLectureModel item) {
        if (item == null) return;
        helper.setText(R.id.name, item.getName());
        // The current lecture id is read only at bind time, so the highlight moves to another row
        // only when that row is rebound.
        helper.setTextColor(R.id.name, getColorById(BgPlayerHelper.getInstance().getCurrentLectureId() == item.getId() ?
                R.color.weike_main_color_orange : R.color.weike_text_third));

        setAnimationVisible((ImageView) helper.getView(R.id.live_anim), BgPlayerHelper.getInstance().getCurrentLectureId() == item.getId());
    }
}
