/*
 * Adapter that turns each string action key in its list into one row of a bottom sheet. Each known
 * key maps to a localized label, and the "block" key is also drawn in red. Any other key shows a
 * fixed fallback label in the main text color.
 */
package com.calvonia.widget.dialog;

import android.support.annotation.Nullable;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;

import java.util.List;

public class EasyBottomSheetAdapter extends WeikeQuickAdapter<String, BaseViewHolder> {

    public EasyBottomSheetAdapter(@Nullable List<String> data) {
        super(R.layout.item_easy_bottom_sheet, data);
    }

    @Override
    protected void convert(BaseViewHolder holder, String item) {
        bindAction(holder, item);
    }

    protected void bindAction(BaseViewHolder holder, String item) {
        // Fallback label kept for any key that matches no case below.
        String actionStr = "错误的选项";
        // Default color, overridden only by the "block" case.
        int textColor = getColorById(R.color.weike_text_main);
        switch (item) {
            case "filtered":
                actionStr = getStringRes(R.string.comment_set_handpick);
                break;
            case "cancel_filtered":
                actionStr = getStringRes(R.string.comment_set_handpick_false);
                break;
            case "top":
                actionStr = getStringRes(R.string.comment_top_handpick);
                break;
            case "cancel_top":
                actionStr = getStringRes(R.string.comment_top_handpick_false);
                break;
            case "private_reply":
                actionStr = getStringRes(R.string.comment_private_reply);
                break;
            case "delete":
                actionStr = getStringRes(R.string.delete_comment);
                break;
            case "block":
                actionStr = getStringRes(R.string.comment_delete_and_block);
                // ARGB literal with alpha 0xff, so fully opaque red.
                textColor = 0xffFF0000;
                break;
        }
        // Text and color are applied after the switch, so an unmatched key still gets the fallback
        // label and the default color.
        holder.setText(R.id.action, actionStr);
        holder.setTextColor(R.id.action, textColor);
    }
}
