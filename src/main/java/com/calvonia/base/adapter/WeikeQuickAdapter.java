/*
 * Base for the app's quick adapters: subclasses supply convert and call these helpers while
 * binding. The helpers read strings, colours, dimensions and drawables through the base adapter's
 * mContext. They also format counts that switch to a ten-thousands form at 10000, build spannables
 * that colour or resize parts of formatted text, size grid items, map lecture types to labels, and
 * start or stop an animated icon. The only state added is one lazily created RequestOptions.
 */
package com.calvonia.base.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DimenRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.util.display.ScreenUtil;

import java.util.List;

public abstract class WeikeQuickAdapter<T, K extends BaseViewHolder> extends BaseQuickAdapter<T, K> {
    private RequestOptions requestOptions;

    public WeikeQuickAdapter(@LayoutRes int layoutResId, @Nullable List<T> data) {
        super(layoutResId, data);
    }

    public WeikeQuickAdapter(@Nullable List<T> data) {
        super(data);
    }

    protected String getStringRes(@StringRes int id) {
        return mContext.getString(id);
    }

    protected String getFormattedString(@StringRes int id, Object... formatArgs) {
        return mContext.getString(id, formatArgs);
    }

    @ColorInt
    protected int getColorById(@ColorRes int id) {
        return mContext.getResources().getColor(id);
    }

    protected Drawable getDrawableById(@DrawableRes int id) {
        return mContext.getResources().getDrawable(id);
    }

    /**
     * Built on the first call and returned unchanged on every later call.
     */
    protected RequestOptions getRequestOptions() {
        if (requestOptions == null) {
            requestOptions = new RequestOptions();
        }
        return requestOptions;
    }

    protected float getDimensionById(@DimenRes int id) {
        return mContext.getResources().getDimension(id);
    }

    /**
     * Counts from 10000 up go to the vague string as a float of ten-thousands, so 25000 becomes
     * 2.5F. Smaller counts go as the exact int to the definite string. If the result contains "人",
     * the text before its first occurrence gets weike_text_second and the rest, "人" included, gets
     * weike_text_third. Without "人" the text stays uncoloured.
     */
    protected Spannable buildPopularText(int popular) {
        String popularStr;
        if (popular >= 10000) {
            popularStr = getFormattedString(R.string.weike_list_vague_popular, popular / 10000.0F);
        } else {
            popularStr = getFormattedString(R.string.weike_list_definite_popular, popular);
        }
        Spannable spannable = new SpannableStringBuilder(popularStr);
        if (popularStr.contains("人")) {
            int personIndex = popularStr.indexOf("人");
            spannable.setSpan(new ForegroundColorSpan(getColorById(R.color.weike_text_second)), 0, personIndex,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(getColorById(R.color.weike_text_third)), personIndex, popularStr.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    /**
     * Same threshold and strings as buildPopularText, returned as plain text with no spans.
     */
    protected String formatPopularCount(int popular) {
        if (popular >= 10000) {
            return getFormattedString(R.string.weike_list_vague_popular, popular / 10000.0F);
        } else {
            return getFormattedString(R.string.weike_list_definite_popular, popular);
        }
    }

    protected Spannable buildFollowersText(int popular) {
        String popularStr;
        if (popular >= 10000) {
            // This divides as ints, so 25000 becomes 2 and 19999 becomes 1. The value then goes
            // through String.format with the template fetched by getStringRes.
            popularStr = String.format(getStringRes(R.string.liveroom_vague_follows), popular / 10000);
        } else {
            popularStr = String.format(getStringRes(R.string.liveroom_definite_follows), popular);
        }
        Spannable spannable = new SpannableStringBuilder(popularStr);
        if (popularStr.contains("人")) {
            int personIndex = popularStr.indexOf("人");
            spannable.setSpan(new ForegroundColorSpan(getColorById(R.color.weike_text_second)), 0, personIndex,
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(getColorById(R.color.weike_text_third)), personIndex, popularStr.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return spannable;
    }

    /**
     * This formatter and the two below share the 10000 threshold and float form, so 12345 passes
     * 1.2345F. They differ only in the string pair they use.
     */
    protected String formatPopularLearning(int popular) {
        if (popular >= 10000) {
            return getFormattedString(R.string.weike_list_definite_popular_learning_float, popular / 10000.0F);
        } else {
            return getFormattedString(R.string.weike_list_definite_popular_learning, popular);
        }
    }
    protected String formatPopularLearningCount(int popular) {
        if (popular >= 10000) {
            return getFormattedString(R.string.weike_list_definite_popular_learning_float_count, popular / 10000.0F);
        } else {
            return getFormattedString(R.string.weike_list_definite_popular_learning_count, popular);
        }
    }

    protected String formatPopularQiang(int popular) {
        if (popular >= 10000) {
            return getFormattedString(R.string.weike_list_definite_popular_qiang_float, popular / 10000.0F);
        } else {
            return getFormattedString(R.string.weike_list_definite_popular_qiang, popular);
        }
    }

    /**
     * Gives the width of one item in a two-column grid. Seven padding units come off the screen
     * width and the rest is halved, so a width of 1080 with a padding of 12 gives (1080 - 84) / 2
     * = 498.
     */
    public float getGridItemWidth() {
        float gridWidth = getDimensionById(R.dimen.weike_grid_padding_size);
        return (float) ((ScreenUtil.screenWidth - gridWidth * 7) / 2.0);
    }

    /**
     * Colours from index 3 up to the first "期" with the given colour resource. The formatted
     * string must contain "期" at index 3 or later, otherwise setSpan throws for the invalid range.
     */
    protected Spannable buildUpdateCountText(int count, int colorId) {
        String mHaveUpdate = getFormattedString(R.string.have_update_count, count);
        Spannable mCountText = new SpannableStringBuilder(mHaveUpdate);
        int periodPosition = mHaveUpdate.indexOf("期");
        mCountText.setSpan(new ForegroundColorSpan(getColorById(colorId)),
                3, periodPosition, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return mCountText;
    }

    /**
     * A null view is ignored, and the view's drawable must be an AnimationDrawable or the cast
     * throws. Playing starts the animation and shows the view, while not playing stops it and sets
     * the view GONE. Each step is skipped when that state already holds.
     */
    protected void setAnimationVisible(ImageView mAudioWave, boolean isPlaying) {
        if (null == mAudioWave) {
            return;
        }
        AnimationDrawable animationDrawable = (AnimationDrawable) mAudioWave.getDrawable();
        if (isPlaying) {
            if (!animationDrawable.isRunning()) {
                animationDrawable.start();
            }
            if (mAudioWave.getVisibility() != View.VISIBLE) {
                mAudioWave.setVisibility(View.VISIBLE);
            }
        } else {
            if (animationDrawable.isRunning()) {
                animationDrawable.stop();
            }
            if (mAudioWave.getVisibility() != View.GONE) {
                mAudioWave.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The first two characters get symbolScale. With a ".", integerScale covers up to the dot and
     * fractionScale the dot onward; otherwise integerScale covers everything after two characters.
     * Text shorter than two characters throws.
     */
    protected Spannable buildRmbText(String priceStr, float symbolScale, float integerScale, float fractionScale) {
        // indexOf finds only the first dot, so any later dots stay inside the fraction span.
        String text = getFormattedString(R.string.rmb_kongge_string, priceStr);
        Spannable mSpannable = new SpannableStringBuilder(text);
        if (text.contains(".")) {
            int position = text.indexOf(".");
            mSpannable.setSpan(new RelativeSizeSpan(symbolScale), 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mSpannable.setSpan(new RelativeSizeSpan(integerScale), 2, position, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mSpannable.setSpan(new RelativeSizeSpan(fractionScale), position, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        } else {
            mSpannable.setSpan(new RelativeSizeSpan(symbolScale), 0, 2, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            mSpannable.setSpan(new RelativeSizeSpan(integerScale), 2, text.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return mSpannable;
    }

    /**
     * The type decides first: "audio" and "video" map straight to their labels, and any other
     * non-empty type falls back to mainType, which maps "ppt", "video" and "audio". Null comes
     * back for an empty type, an empty mainType on that fallback, or any unmatched value.
     */
    protected String getLectureTypeLabel(String type, String mainType) {
        if (TextUtils.isEmpty(type)) {
            return null;
        }
        switch (type) {
            case "audio":
                return getStringRes(R.string.lecture_type_audio);

            case "video":
                return getStringRes(R.string.lecture_type_video);

            default:
                if (TextUtils.isEmpty(mainType)) {
                    return null;
                }
                switch (mainType) {
                    case "ppt":
                        return getStringRes(R.string.lecture_type_ppt);

                    case "video":
                        return getStringRes(R.string.lecture_type_video);

                    case "audio":
                        return getStringRes(R.string.lecture_type_audio);

                    default:
                        return null;
                }
        }
    }

    /**
     * Binds one row for the adapters that split the binding out of convert (their convert calls
     * it); empty here.
     */
    protected void renderItem(K helper, T item) {
    }

    /**
     * Always false here, so callers see true only from a subclass that overrides it.
     */
    public boolean isDividerVisible() {
        return false;
    }

}
