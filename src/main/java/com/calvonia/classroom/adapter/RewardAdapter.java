/*
 * Shows each reward amount, held as an integer in hundredths, as a decimal in the money text.
 */
package com.calvonia.classroom.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;

import java.util.List;

public class RewardAdapter extends WeikeQuickAdapter {

    public RewardAdapter(@Nullable List data) {
        super(R.layout.item_reward, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, Object item) {
        bindAmount(helper, (Integer) item);
    }

    protected void bindAmount(BaseViewHolder helper, Integer item) {
        // Dividing by 100.0 keeps the fraction and uses Double's string form: 150 becomes "1.5"
        // and 100 becomes "1.0".
        helper.setText(R.id.money, String.valueOf(item / 100.0));
    }
}
