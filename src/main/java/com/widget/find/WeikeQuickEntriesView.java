/*
 * Builds one discover-page entry in code: a vertical column with a frame on top, where the 40 dp
 * icon is centred and the tag badge sits over its top-end corner, and a single-line name 6 dp
 * below it. Callers fill it with setIconUrl, setNameValue and setTagValue, attach a tap with
 * bindLink, and size it with setWeight once it is in a horizontal LinearLayout row. The three
 * child views are created once in the constructor and kept as final fields, so every setter only
 * changes their content or visibility.
 */
package com.widget.find;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.uikit.R;
import com.util.display.ScreenUtil;

/**
 * One quick entry of the discover page: an icon with an optional tag badge in its corner and a
 * name below. A tap hands the entry's link to the listener. Entries share their row by weight.
 */
public class WeikeQuickEntriesView extends LinearLayout {

    /**
     * Receives the link of the tapped entry.
     */
    public interface OnEntryClickListener {
        /**
         * Gets the entry's link exactly as it was given to bindLink, which may be null.
         */
        void onEntryClick(String link);
    }

    private final ImageView iconView;
    private final TextView nameView;
    private final TextView tagView;

    public WeikeQuickEntriesView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Padding goes only above and below; the entry's width comes from the row's weight, not
        // from padding.
        int padding = ScreenUtil.dp2px(8.0F);
        setPadding(0, padding, 0, padding);

        FrameLayout iconFrame = new FrameLayout(context);
        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int iconSize = ScreenUtil.dp2px(40.0F);
        // The icon box is a fixed 40×40 dp square, and CENTER_CROP fills it whatever the picture's
        // proportions.
        iconFrame.addView(iconView, new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        tagView = new TextView(context);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9);
        tagView.setTextColor(ContextCompat.getColor(context, R.color.white));
        tagView.setBackgroundColor(ContextCompat.getColor(context, R.color.weike_main_price));
        // The badge starts hidden, so an entry that is never given a tag shows no empty coloured
        // box.
        tagView.setVisibility(GONE);
        iconFrame.addView(tagView, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        addView(iconFrame, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        nameView.setTextColor(ContextCompat.getColor(context, R.color.classroom_main_text_color));
        nameView.setGravity(Gravity.CENTER);
        nameView.setSingleLine(true);
        LayoutParams nameParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nameParams.topMargin = ScreenUtil.dp2px(6.0F);
        addView(nameView, nameParams);
    }

    public void setIconUrl(String url) {
        // Glide loads the picture in the background and puts it into iconView when it arrives, so
        // the icon can appear after the entry is already on screen.
        Glide.with(getContext()).load(url).into(iconView);
    }

    public void setNameValue(String name) {
        nameView.setText(name);
    }

    /**
     * The badge shows only for a non-empty tag.
     */
    public void setTagValue(String tag) {
        tagView.setText(tag);
        // TextUtils.isEmpty is true for both null and "", so either hides the badge with GONE, and
        // the badge then takes up no space in the corner.
        tagView.setVisibility(TextUtils.isEmpty(tag) ? GONE : VISIBLE);
    }

    /**
     * Each call replaces the earlier click listener. A null listener still leaves the entry
     * clickable, but a tap then does nothing.
     */
    public void bindLink(final OnEntryClickListener listener, final String link) {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEntryClick(link);
                }
            }
        });
    }

    /**
     * Width by weight inside the entries row (a horizontal LinearLayout).
     */
    public void setWeight(float weight) {
        // A width of 0 with a weight makes the row share its width by weight: three entries of
        // weight 1 each get a third, and weights 2 and 1 split it two thirds to one third.
        setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
    }
}
