/*
 * Shows a full-screen, swipeable preview of images given as resource ids. A ViewPager builds one
 * ImageView per id, and Glide loads each id into it as a bitmap. Tapping a page, the root layout
 * or the pager's container dismisses the dialog. After the adapter is set, the window is stretched
 * to the display's width and height.
 */
package com.calvonia.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvonia.R;

import java.util.List;

public class FullPicturePreviewDialog extends Dialog {

    /**
     * The adapter reads this list live: getCount uses its size and each page indexes it by
     * position. The list must be non-null while the pager is shown.
     */
    private List<Integer> pictureIds;
    private ViewPager viewPager;
    private boolean centerInside = false;

    public FullPicturePreviewDialog(@NonNull Context context, List<Integer> pictureIds) {
        super(context, R.style.transparent_dialog_fragment_style);
        this.pictureIds = pictureIds;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_full_picture_preview);
        viewPager = findViewById(R.id.vp_dialog_preview);

        findViewById(R.id.ll_root_view_dialog_preview).setOnClickListener(v -> dismiss());
        findViewById(R.id.vp_container_dialog_preview).setOnClickListener(v -> dismiss());

        // Leaves a 50-pixel gap between neighbouring pages while swiping.
        viewPager.setPageMargin(50);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pictureIds.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView iv = new ImageView(getContext());
                // The scale mode is picked per page at creation time, so changing the flag only
                // affects pages built afterwards.
                if (centerInside) {
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                Glide.with(getContext())
                        .asBitmap()
                        .load(pictureIds.get(position))
                        .into(iv);
                // The new view is added to the container and also returned as the page key.
                // isViewFromObject then matches it by identity, and destroyItem removes that same
                // view when the pager drops the page.
                container.addView(iv);
                // Each page also dismisses on tap, because the ImageView consumes touches that
                // would otherwise reach the container listeners.
                iv.setOnClickListener((v) -> dismiss());
                return iv;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return object == view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // Any failure is only printed, leaving the theme's window size in place.
        try {
            Window window = this.getWindow();
            Display display = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = window.getAttributes();
            Point point = new Point();
            display.getSize(point);
            lp.width = point.x;
            lp.height = point.y;
            window.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
