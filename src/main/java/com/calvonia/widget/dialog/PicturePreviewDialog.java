/*
 * Full-screen dialog that pages through a list of image resource IDs with a title above them. Each
 * page is an ImageView filled by Glide and removed when the pager drops it. A tap on the root view
 * dismisses the dialog, and touches on the pager's container are forwarded to the pager. The page
 * indicator is visible only when there is more than one image.
 */
package com.calvonia.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.rd.PageIndicatorView;

import java.util.List;

public class PicturePreviewDialog extends Dialog {

    private ViewPager viewPager;
    private String title;
    private List<Integer> imageIds;

    public PicturePreviewDialog(@NonNull Context context, String title, List<Integer> imgList) {
        super(context, R.style.transparent_dialog_fragment_style);
        this.title = title;
        this.imageIds = imgList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_picture_preview);
        viewPager = findViewById(R.id.vp_dialog_preview);
        TextView tvTitle = findViewById(R.id.tv_dialog_preview);
        findViewById(R.id.ll_root_view_dialog_preview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Forwards every touch on the container to the pager, so swipes anywhere in that area turn
        // pages.
        findViewById(R.id.vp_container_dialog_preview).setOnTouchListener((v, event) -> viewPager.dispatchTouchEvent(event));

        // Gap between adjacent pages, in pixels.
        viewPager.setPageMargin(50);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return imageIds.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A new ImageView per position; it is both added to the container and returned as
                // the page key, which isViewFromObject matches by identity.
                ImageView imageView = new ImageView(getContext());
                Glide
                        .with(getContext())
                        .asBitmap()
                        .load(imageIds.get(position))
                        .into(imageView);
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Removes the same view instantiateItem added, so pages the pager drops do not
                // pile up in the container.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return object == view;
            }
        });
        // Sizes the window to the full display; on any exception the trace is printed and the
        // window keeps its default size.
        try {
            Window dialogWindow = getWindow();
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            Point point = new Point();
            dialogWindow.getWindowManager().getDefaultDisplay().getSize(point);
            lp.width = point.x;
            lp.height = point.y;
            dialogWindow.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PageIndicatorView indicatorView = findViewById(R.id.pi_dialog_preview);
        // With one image or none there is nothing to page, so the indicator is hidden.
        if (imageIds.size() > 1)
            indicatorView.setVisibility(View.VISIBLE);
        else
            indicatorView.setVisibility(View.GONE);
        tvTitle.setText(title);


    }
}
