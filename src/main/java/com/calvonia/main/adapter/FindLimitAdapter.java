/*
 * Binds FindSubjectModel entries into limited-offer cards with a cover, a title, a popularity
 * line, a discounted price and a struck-through original price. bindLimitItem sets every view on
 * each bind. Its final price comes from buildPriceSpannable, which formats the value through
 * rmb_string and then sizes the first character, the whole part and the fraction separately.
 */
package com.calvonia.main.adapter;

import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.FindSubjectModel;

import java.util.List;

public class FindLimitAdapter extends WeikeQuickAdapter<FindSubjectModel, BaseViewHolder> {

    public FindLimitAdapter(@Nullable List<FindSubjectModel> data) {
        super(R.layout.item_find_limit_default, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, FindSubjectModel item) {
        bindLimitItem(helper, item);
    }

    protected void bindLimitItem(BaseViewHolder helper, FindSubjectModel item) {
        ImageView mCover = helper.getView(R.id.cover);
        Glide.with(mContext)
                .asBitmap()
                .load(item.cover_url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover))
                .into(mCover);

        helper.setText(R.id.name, item.title);
        helper.setText(R.id.popular, formatPopularQiang(item.popular));

        // Concatenating with "" turns price into the string the formatter receives. The first
        // character is drawn at 0.58 of the text size, the whole digits at 1.0 and the fraction at
        // 0.67.
        helper.setText(R.id.finalPrice, buildPriceSpannable(item.price + "", 0.58f, 1.0f, 0.67f));

        TextView mOriginPrice = helper.getView(R.id.originPrice);
        // setFlags clears every other paint flag, so anti-aliasing is turned back on right after
        // it; both steps run on every bind.
        mOriginPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        mOriginPrice.getPaint().setAntiAlias(true);

        mOriginPrice.setText("原价 ¥" + item.real_money);

    }

    /**
     * RelativeSizeSpan scales against the TextView's own text size. With "¥12.13" the dot sits at
     * index 3, so spans cover "¥" (0 to 1), "12" (1 to 3) and ".13" (3 to 6, dot included).
     * Without a dot, such as "¥12", only two spans are set: 0 to 1 and 1 to 3.
     */
    private Spannable buildPriceSpannable(String p, float firstWordRatio, float intergerRatio, float fractionRatio) {
        //¥12.13，  1，12，13
        String price = getFormattedString(R.string.rmb_string, p);
        Spannable spannable = new SpannableStringBuilder(price);
        if (price.contains(".")) {
            int dotIndex = price.indexOf(".");
            spannable.setSpan(new RelativeSizeSpan(firstWordRatio), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(intergerRatio), 1, dotIndex, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(fractionRatio), dotIndex, price.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            spannable.setSpan(new RelativeSizeSpan(firstWordRatio), 0, 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new RelativeSizeSpan(intergerRatio), 1, price.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }
}
