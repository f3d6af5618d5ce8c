/*
 * Binds a mixed list of FindSubjectModel entries in which style_name picks one of five row
 * layouts. The constructor installs a MultiTypeDelegate that turns style_name into a view type,
 * then registers one layout per type. bindItem later switches on the same type numbers to choose a
 * bind method, so the two mappings must stay in step. Default and discount rows share the
 * preferred marker, type label and status logic, and only default rows show a price. Advertise
 * rows load one or two images from cover_urls and report taps as child clicks, and unrecognised
 * styles get an empty row.
 */
package com.calvonia.main.adapter;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.util.MultiTypeDelegate;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.main.model.FindSubjectModel;
import com.calvonia.widget.touch.TouchAnimator;
import com.util.display.ScreenUtil;

import java.util.List;

public class FindLinearAdapter extends WeikeQuickAdapter<FindSubjectModel, BaseViewHolder> {

    public FindLinearAdapter(@Nullable List<FindSubjectModel> data) {
        // No layout is passed here because every row's layout comes from the type registration
        // below.
        super(data);
        setMultiTypeDelegate(new MultiTypeDelegate<FindSubjectModel>() {
            @Override
            protected int getItemType(FindSubjectModel find) {
                // The mapping is 1 for default, 2 for advertise, 3 for double_advertise, 4 for
                // discount and 0 for anything else. style_name must not be null, because switching
                // on a null String throws NullPointerException.
                return styleToType(find);
            }

            protected int styleToType(FindSubjectModel item) {
                switch (item.style_name) {
                    case "default":
                        return 1;
                    case "advertise":
                        return 2;
                    case "double_advertise":
                        return 3;
                    case "discount":
                        return 4;
                    default:
                        return 0;
                }
            }
        });
        // Layouts are registered on the delegate set just above. These numbers must match
        // styleToType and the cases in bindItem, or a row would inflate one layout and then be
        // bound by a method looking for another layout's view ids.
        getMultiTypeDelegate()
                .registerItemType(0, R.layout.item_find_unknow)
                .registerItemType(1, R.layout.itme_find_linear_default)
                .registerItemType(2, R.layout.item_find_linear_advertise)
                .registerItemType(3, R.layout.item_find_linear_double_advertise)
                .registerItemType(4, R.layout.item_find_linear_discount);
    }

    @Override
    protected void convert(BaseViewHolder helper, FindSubjectModel item) {
        bindItem(helper, item);
    }

    protected void bindItem(BaseViewHolder helper, FindSubjectModel item) {
        // The view type comes from the delegate, so each case can rely on its own layout's view
        // ids. Type 0 and any unexpected number fall through to bindUnknownItem.
        switch (helper.getItemViewType()) {
            case 1:
                bindDefaultItem(helper, item);
                break;
            case 2:
                bindAdsItem(helper, item);
                break;
            case 3:
                bindDoubleAdsItem(helper, item);
                break;
            case 4:
                bindDiscountItem(helper, item);
                break;
            default:
                bindUnknownItem(helper);
                break;
        }
    }

    private void bindDefaultItem(BaseViewHolder helper, FindSubjectModel item) {
        ImageView mImage = helper.getView(R.id.cover);

        Glide.with(mContext)
                .asBitmap()
                .load(item.cover_url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover))
                .into(mImage);

        // Popularity, name and status are set in every branch, so a reused row never keeps the
        // previous item's text.
        helper.setText(R.id.popular, formatPopularCount(item.popular));

        // setGone(id, true) makes a view visible and false makes it GONE. A preferred item shows
        // the prefer marker, hides the type label and runs the name through kong3ge_name.
        if (item.is_preffered) {

            helper.setGone(R.id.prefer, true);
            helper.setGone(R.id.type, false);
            helper.setText(R.id.type, "");

            helper.setText(R.id.name, getFormattedString(R.string.kong3ge_name, item.name));

        } else {

            helper.setGone(R.id.prefer, false);

            // Otherwise a type label appears only for a non-empty image_mode other than "picture",
            // and the name goes through kongge_name. An image_mode that typeLabel does not list
            // gives a visible but empty label.
            if (!TextUtils.isEmpty(item.image_mode) && !"picture".equals(item.image_mode)) {

                helper.setGone(R.id.type, true);
                helper.setText(R.id.type, typeLabel(item.image_mode));

                helper.setText(R.id.name, getFormattedString(R.string.kongge_name, item.name));

            } else {

                helper.setGone(R.id.type, false);
                helper.setText(R.id.type, "");

                helper.setText(R.id.name, item.name);
            }
        }

        // "closed" shows the audio length with no background, and "approved" shows two spaces over
        // the live drawable. The other branches reset the background to 0 because a reused row may
        // still carry the live drawable from an approved item.
        if ("closed".equals(item.current_status)) {
            helper.setText(R.id.status, getFormattedString(R.string.lecture_audio_length, item.audio_length));
            helper.setBackgroundRes(R.id.status, 0);
        } else if ("approved".equals(item.current_status)) {
            helper.setText(R.id.status, "  ");
            helper.setBackgroundRes(R.id.status, R.drawable.ic_find_linear_live);
        } else {
            helper.setText(R.id.status, item.current_status_display);
            helper.setBackgroundRes(R.id.status, 0);
        }

        TextView mOriginPrice = helper.getView(R.id.originPrice);

        // pay_channel rows show no price. Every other branch also writes both price views, so
        // values from a reused row never remain.
        if (!TextUtils.isEmpty(item.lecture_type) && "pay_channel".equals(item.lecture_type)) {
            mOriginPrice.setVisibility(View.GONE);
            mOriginPrice.setText("");
            helper.setText(R.id.finalPrice, "");
        } else {
            if (item.need_money) {
                // limit_money counts as a real price unless it is exactly "0", "0.0" or "0.00".
                // For example, "9.9" shows lecture_money struck through above 9.9, while "0" shows
                // the limited-time free label.
                if (item.has_limitmoney && !("0".equals(item.limit_money) || "0.0".equals(item.limit_money) || "0.00".equals(item.limit_money))) {
                    mOriginPrice.setVisibility(View.VISIBLE);
                    mOriginPrice.setText(getFormattedString(R.string.rmb_string, item.lecture_money));
                    // setFlags clears all other paint flags, so anti-aliasing is restored after
                    // it.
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
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindAdsItem(BaseViewHolder helper, FindSubjectModel item) {
        // indexOf returns the first element equal to item, so only position 0 or -1 (not found) is
        // treated as the top row.
        int mPosition = mData.indexOf(item);

        boolean showBackground = mPosition >= 1;
        // The height is 0.2826 of the screen width, truncated; a 1080px screen gives (int)305.208
        // = 305.
        final int itemHeight = (int) (ScreenUtil.screenWidth * 0.2826);

        ImageView mImage = helper.getView(R.id.ads_image);
        // Taps on the image go to the adapter's child-click listener under the ads_image id.
        helper.addOnClickListener(R.id.ads_image);

        // The cast needs the image's parent to give it LinearLayout params. Missing params are
        // created at full width, and either way they are applied only after the margins below are
        // set.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mImage.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight);
        } else {
            params.height = itemHeight;
        }

        final int hor_margin = ScreenUtil.dp2px(15);
        // Rows after the first get no parent padding, no margin and CENTER_INSIDE scaling. The top
        // row gets 15dp parent padding on the left, top and right, a 15dp bottom margin and CENTER
        // scaling. Both branches set all three so a reused row never keeps the other row's
        // spacing.
        if (showBackground) {
            ((ViewGroup) mImage.getParent()).setPadding(0, 0, 0, 0);
            mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            params.setMargins(0, 0, 0, 0);
        } else {
            ((ViewGroup) mImage.getParent()).setPadding(hor_margin, hor_margin, hor_margin, 0);
            mImage.setScaleType(ImageView.ScaleType.CENTER);
            params.setMargins(0, 0, 0, hor_margin);
        }
        mImage.setLayoutParams(params);

        TouchAnimator.attachTouchAnimation(mImage);

        // Only the first entry of cover_urls is shown, so the list must hold at least one element.
        String imageUrl = item.cover_urls.get(0).cover_url;

        // A URL ending in ".gif" (case-sensitive) loads through asGif so the animation plays; any
        // other URL is decoded as a still bitmap. Both paths use the ads header placeholder while
        // loading and on failure.
        if (imageUrl.endsWith(".gif")) {
            Glide.with(mContext)
                    .asGif()
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholder_ads_header)
                            .error(R.drawable.placeholder_ads_header))
                    .into(mImage);
        } else {
            Glide.with(mContext)
                    .asBitmap()
                    .load(imageUrl)
                    .apply(new RequestOptions()
                            .placeholder(R.drawable.placeholder_ads_header)
                            .error(R.drawable.placeholder_ads_header))
                    .into(mImage);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindDoubleAdsItem(BaseViewHolder helper, FindSubjectModel item) {
        // Two images sit side by side after a 64dp total gutter (16dp times 4), with height 0.57
        // of the width rounded. A 1080px screen where dp2px(64) returns 192 gives width 444 and
        // height (int)(253.08 + 0.5) = 253.
        final int itemWidth = (ScreenUtil.screenWidth - ScreenUtil.dp2px(16 * 4)) / 2;
        final int itemHeight = (int) (itemWidth * 0.57f + 0.5F);

        ImageView mImage_1 = helper.getView(R.id.ads1);
        // Each image registers its own id for child clicks, so the listener can tell ads1 from
        // ads2.
        helper.addOnClickListener(R.id.ads1);

        {
            // Unlike the grid cards, existing params receive both width and height, so the two
            // images always match in size.
            ViewGroup.LayoutParams params = mImage_1.getLayoutParams();
            if (params == null) {
                mImage_1.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
            } else {
                params.height = itemHeight;
                params.width = itemWidth;
                mImage_1.setLayoutParams(params);
            }
            Glide.with(mContext)
                    .asBitmap()
                    .load(item.cover_urls.get(0).cover_url)
                    .apply(getRequestOptions()
                            .placeholder(R.drawable.placeholder_card_default_cover)
                            .error(R.drawable.placeholder_card_default_cover))
                    .into(mImage_1);
        }

        ImageView mImage_2 = helper.getView(R.id.ads2);
        helper.addOnClickListener(R.id.ads2);
        {
            ViewGroup.LayoutParams params = mImage_2.getLayoutParams();
            if (params == null) {
                mImage_2.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
            } else {
                params.height = itemHeight;
                params.width = itemWidth;
                mImage_2.setLayoutParams(params);
            }
            // The second image reads index 1, so a double_advertise item needs at least two
            // entries in cover_urls.
            Glide.with(mContext)
                    .asBitmap()
                    .load(item.cover_urls.get(1).cover_url)
                    .apply(getRequestOptions()
                            .placeholder(R.drawable.placeholder_card_default_cover)
                            .error(R.drawable.placeholder_card_default_cover))
                    .into(mImage_2);
        }
        TouchAnimator.attachTouchAnimation(mImage_1, mImage_2);

    }

    /**
     * Handles the cover, popularity, preferred marker, type label and status exactly as the
     * default row does, but sets no price views. Instead it fills the two discount fields from
     * meta.desc.
     */
    private void bindDiscountItem(BaseViewHolder helper, FindSubjectModel item) {
        ImageView mImage = helper.getView(R.id.cover);

        Glide.with(mContext)
                .asBitmap()
                .load(item.cover_url)
                .apply(new RequestOptions()
                        .placeholder(R.drawable.placeholder_card_default_cover)
                        .error(R.drawable.placeholder_card_default_cover))
                .into(mImage);

        helper.setText(R.id.popular, formatPopularCount(item.popular));

        if (item.is_preffered) {

            helper.setGone(R.id.prefer, true);
            helper.setGone(R.id.type, false);
            helper.setText(R.id.type, "");

            helper.setText(R.id.name, getFormattedString(R.string.kong3ge_name, item.name));

        } else {

            helper.setGone(R.id.prefer, false);

            if (!TextUtils.isEmpty(item.image_mode) && !"picture".equals(item.image_mode)) {

                helper.setGone(R.id.type, true);
                helper.setText(R.id.type, typeLabel(item.image_mode));

                helper.setText(R.id.name, getFormattedString(R.string.kongge_name, item.name));

            } else {

                helper.setGone(R.id.type, false);
                helper.setText(R.id.type, "");

                helper.setText(R.id.name, item.name);
            }
        }

        if ("closed".equals(item.current_status)) {
            helper.setText(R.id.status, getFormattedString(R.string.lecture_audio_length, item.audio_length));
            helper.setBackgroundRes(R.id.status, 0);

        } else if ("approved".equals(item.current_status)) {
            helper.setText(R.id.status, "  ");
            helper.setBackgroundRes(R.id.status, R.drawable.ic_find_linear_live);
        } else {
            helper.setText(R.id.status, item.current_status_display);
            helper.setBackgroundRes(R.id.status, 0);
        }

        helper.setText(R.id.topDiscount, item.meta.desc + "");

        // item.meta must not be null. Concatenation turns desc into text, and the bottom field
        // adds the 元 suffix.
        helper.setText(R.id.bottomDiscount, item.meta.desc + "元");

    }

    /**
     * Type 0 rows bind nothing, so an unrecognised style shows item_find_unknow exactly as
     * inflated.
     */
    private void bindUnknownItem(BaseViewHolder helper) {

    }

    /**
     * Maps image_mode to its label string resource and returns "" for any mode not listed. mode
     * must not be null for the switch; both callers check TextUtils.isEmpty first.
     */
    private String typeLabel(String mode) {
        String text = "";
        switch (mode) {
            case "audio":
                text = getStringRes(R.string.lecture_type_audio);
                break;
            case "ppt":
                text = getStringRes(R.string.lecture_type_ppt);
                break;
            case "video":
                text = getStringRes(R.string.lecture_type_video);
                break;
            case "picture":
                text = getStringRes(R.string.lecture_type_picture);
                break;
        }
        return text;
    }
}
