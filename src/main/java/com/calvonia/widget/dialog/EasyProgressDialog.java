/*
 * Shows a progress dialog that plays a Lottie animation from a layout, which defaults to
 * dialog_easy_progress with progress_dialog_style. The animation view is looked up in onCreate,
 * which runs during the first show(). Callers should use showAndPlay and dismissAndStop so that
 * starting and stopping the animation stays tied to the dialog's visibility.
 */
package com.calvonia.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.airbnb.lottie.LottieAnimationView;
import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;

/**
 * Progress dialog that shows a Lottie animation.
 */
public class EasyProgressDialog extends Dialog {

    private Context context;
    /**
     * The layout must contain R.id.animationView, or the play and cancel calls below have no view
     * to act on.
     */
    private int layoutResId;
    private LottieAnimationView animationView;

    public EasyProgressDialog(@NonNull Context context, @StyleRes int themeResId, int layoutResId) {
        super(context, themeResId);
        this.context = context;
        this.layoutResId = layoutResId;
    }

    public EasyProgressDialog(@NonNull Context context, @StyleRes int themeResId) {
        this(context, themeResId, R.layout.dialog_easy_progress);
    }

    public EasyProgressDialog(@NonNull Context context) {
        this(context, R.style.progress_dialog_style);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResId);
        animationView = findViewById(R.id.animationView);
    }

    public void showAndPlay() {
        if (!isShowing()) {
            // show() comes first because it triggers onCreate, which assigns animationView.
            // Calling playAnimation before it on the first show would find no view.
            show();
            animationView.playAnimation();
        }
    }

    public void dismissAndStop() {
        if (isShowing()) {
            // only touch the animation while the hosting activity is still alive
            if (context != null && context instanceof BaseActivity) {
                if (!((BaseActivity) context).isDestroyed()) {
                    animationView.cancelAnimation();
                }
            }
        }
        // dismiss runs even when the dialog is not showing, so calling this twice does no harm.
        dismiss();
    }
}
