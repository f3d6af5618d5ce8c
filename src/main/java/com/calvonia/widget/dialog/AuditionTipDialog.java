/*
 * Shows a full-window transparent dialog with a tip image placed just above and slightly left of
 * an anchor view. Tapping the image passes the click to the caller's listener and then dismisses
 * the dialog; tapping anywhere else on the root only dismisses it. onCreate inflates the layout,
 * sets the image's margins from where the anchor sits in its window, and then resizes the window.
 */
package com.calvonia.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvonia.R;
import com.util.display.ScreenUtil;

public class AuditionTipDialog extends Dialog {

    private View anchorView;
    private Context context;
    private View.OnClickListener clickListener;
    private ImageView auditionImage;

    public AuditionTipDialog(@NonNull Context context, View anchorView, View.OnClickListener clickListener) {
        super(context, R.style.transparent_dialog_fragment_style);
        this.context = context;
        this.anchorView = anchorView;
        this.clickListener = clickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_full_audition_tip);
        findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The image's parent must be a RelativeLayout, because its layout params are cast to
        // RelativeLayout.LayoutParams next.
        auditionImage = findViewById(R.id.iv_audition);

        // position the tip image relative to the anchor view
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) auditionImage.getLayoutParams();
        int[] locations = new int[2];
        anchorView.getLocationInWindow(locations);
        // Window y minus dp2px(56), plus the status bar height that the window height below also
        // includes. For example, with anchor y 800, dp2px(56) of 168 and a status bar of 72, top
        // is 704.
        int top = locations[1] - ScreenUtil.dp2px(56.0F) + ScreenUtil.statusBarHeight;
        // Only left and top are set. For example, with anchor x 300 and dp2px(4) of 12, the left
        // margin is 288.
        params.setMargins(locations[0] - ScreenUtil.dp2px(4.0F), top, 0, 0);
        auditionImage.setLayoutParams(params);
        auditionImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The caller's listener must be non-null. It runs before the dialog goes away.
                clickListener.onClick(v);
                dismiss();
            }
        });

        // Any failure while resizing is only printed, and the window keeps the size its theme
        // gives it.
        try {
            Window window = this.getWindow();
            Display display = window.getWindowManager().getDefaultDisplay();
            WindowManager.LayoutParams lp = window.getAttributes();
            Point point = new Point();
            display.getSize(point);
            lp.width = point.x;
            // The height adds the status bar to the visible height, so the dialog also covers the
            // status bar strip.
            lp.height = ScreenUtil.getVisibleHeight(context) + ScreenUtil.statusBarHeight;
            window.setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
