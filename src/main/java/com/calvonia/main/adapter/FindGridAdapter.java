/*
 * Binds FindSubjectModel entries into two-column grid cards with a cover sized from the screen
 * width, a popularity line, the name, a status line and a price area. convert hands off to
 * bindGridItem, which writes every view on each call. The base quick adapter reuses view holders,
 * so any view left unset would keep the previous item's value. The price area depends first on
 * lecture_type, then on need_money, has_limitmoney and the limit_money string.
 */
package com.calvonia.main.adapter;

import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.FindSubjectModel;
import com.calvonia.widget.touch.TouchAnimator;
import com.util.display.ScreenUtil;

import java.util.List;

public class FindGridAdapter extends WeikeQuickAdapter<FindSubjectModel, BaseViewHolder> {

    public FindGridAdapter(@Nullable List<FindSubjectModel> data) {
        super(R.layout.item_find_grid_default, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FindSubjectModel item) {
        bindGridItem(helper, item);
    }

    protected void bindGridItem(BaseViewHolder helper, FindSubjectModel item) {
        ImageView mCover = helper.getView(R.id.cover);

        // Each cover is half the screen width after a 28dp total gutter, and its height is 0.57 of
        // that width rounded to the nearest pixel. For example, a 1080px screen where dp2px(28)
        // returns 84 gives width (1080 - 84) / 2 = 498 and height (int)(283.86 + 0.5) = 284.
        final int itemWidth = (ScreenUtil.screenWidth - ScreenUtil.dp2px(28)) / 2;
        final int itemHeight = (int) (itemWidth * 0.57f + 0.5F);

        ViewGroup.LayoutParams coverLayout = mCover.getLayoutParams();
        // Without layout params, new RelativeLayout params set both width and height; existing
        // params keep the layout's width and take only the new height.
        if (coverLayout == null) {
            mCover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, itemHeight));
        } else {
            coverLayout.height = itemHeight;
            mCover.setLayoutParams(coverLayout);
        }

        Glide.with(mContext)
                .asBitmap()
                .load(item.cover_url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover))
                .into(mCover);

        helper.setText(R.id.popular, formatPopularCount(item.popular));
        helper.setText(R.id.name, item.name);

        // A "closed" item shows its audio length through the lecture_audio_length format, and any
        // other status shows current_status_display unchanged.
        if ("closed".equals(item.current_status)) {
            helper.setText(R.id.status, getFormattedString(R.string.lecture_audio_length, item.audio_length));
        } else {
            helper.setText(R.id.status, item.current_status_display);
        }

        TextView mOriginPrice = helper.getView(R.id.originPrice);

        // pay_channel items show no price: both price views are emptied and the original price is
        // hidden.
        if (!TextUtils.isEmpty(item.lecture_type) && "pay_channel".equals(item.lecture_type)) {
            mOriginPrice.setVisibility(View.GONE);
            mOriginPrice.setText("");
            helper.setText(R.id.finalPrice, "");
        } else {
            if (item.need_money) {
                // A limit price counts only when has_limitmoney is true and limit_money is not
                // exactly "0", "0.0" or "0.00". For example, "9.9" shows lecture_money struck
                // through and 9.9 as the final price, while "0.00" falls to the next branch and
                // shows the limited-time free label.
                if (item.has_limitmoney && !("0".equals(item.limit_money) || "0.0".equals(item.limit_money) || "0.00".equals(item.limit_money))) {
                    mOriginPrice.setVisibility(View.VISIBLE);
                    mOriginPrice.setText(getFormattedString(R.string.rmb_string, item.lecture_money));
                    // setFlags replaces every paint flag with strike-through alone, so
                    // anti-aliasing has to be switched back on after it.
                    mOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                    mOriginPrice.getPaint().setAntiAlias(true);
                    helper.setText(R.id.finalPrice, buildRmbText(item.limit_money, 0.85f, 1.0f, 0.85f));
                } else if (item.has_limitmoney) {
                    mOriginPrice.setVisibility(View.GONE);
                    mOriginPrice.setText("");
                    helper.setText(R.id.finalPrice, "限时免费");
                } else {
                    mOriginPrice.setVisibility(View.GONE);
                    mOriginPrice.setText("");
                    helper.setText(R.id.finalPrice, buildRmbText(item.lecture_money, 0.85f, 1.0f, 0.85f));
                }

            } else {
                mOriginPrice.setVisibility(View.GONE);
                mOriginPrice.setText("");
                helper.setText(R.id.finalPrice, "免费");
            }
        }
        TouchAnimator.helper.attachTouchAnimation(helper.itemView);

    }
}
