/*
 * Binds each past search keyword as a row with its text and a clear button. Taps on the clear
 * button go to the adapter's child-click listener, not the row click listener.
 */
package com.calvonia.search.adapter;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;

import java.util.List;

public class HistorySearchAdapter extends WeikeQuickAdapter<String, BaseViewHolder> {

    public HistorySearchAdapter(@Nullable List<String> data) {
        super(R.layout.item_liveroom_search_history, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, String item) {
        bindHistoryItem(helper, item);
    }


    /*
     **
     * 历史搜索item的渲染
     */
    protected void bindHistoryItem(BaseViewHolder helper, String item) {
        helper.setText(R.id.history_name, item);
        helper.addOnClickListener(R.id.history_clear);
    }
}
