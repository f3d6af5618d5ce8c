/*
 * A loading dialog whose theme and layout can be chosen, with show and dismiss helpers that skip
 * redundant calls and calls that come after the activity is gone.
 */
package com.calvonia.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StyleRes;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;

public class LoadingDialog extends Dialog {
    /**
     * Applied in onCreate rather than in the constructor, so the layout is set only when the
     * dialog is first created for display.
     */
    private int layoutRes;
    private Context context;

    public LoadingDialog(@NonNull Context context) {
        this(context, R.style.loading_dialog_style);
    }

    public LoadingDialog(@NonNull Context context, @StyleRes int themeResId) {
        this(context, themeResId, R.layout.dialog_easy_loading);
    }

    public LoadingDialog(@NonNull Context context, @StyleRes int themeResId, int layoutRes) {
        super(context, themeResId);
        this.layoutRes = layoutRes;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutRes);
    }

    /**
     * Shows only when the dialog is not already showing, so repeated calls leave a single visible
     * dialog.
     */
    public void showSafely() {
        if (!isShowing()) {
            show();
        }
    }

    /**
     * Dismisses only when the dialog is showing and the context is a BaseActivity that is not yet
     * destroyed. With any other context type, the dialog stays up.
     */
    public void dismissSafely() {
        if (isShowing()) {
            if (context != null) {
                if (context instanceof BaseActivity) {
                    if (!((BaseActivity) context).isDestroyed()) {
                        dismiss();
                    }
                }
            }
        }
    }
}
