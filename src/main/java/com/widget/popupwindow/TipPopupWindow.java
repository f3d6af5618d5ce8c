package com.widget.popupwindow;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvonia.uikit.R;
import com.util.display.ScreenUtil;

/**
 * A one-line message bar shown just below a view (a screen's toolbar), coloured by its kind, that
 * hides itself after a while. Only one shows at a time: a new tip replaces the one on screen.
 */
public class TipPopupWindow extends PopupWindow {

    /**
     * The kind of a tip, which picks its colour.
     */
    public enum Tip {
        INFO(R.color.tip_popup_info),
        SUCCESS(R.color.tip_popup_success),
        WARNING(R.color.tip_popup_warning),
        ERROR(R.color.tip_popup_error);

        private final int colorRes;

        Tip(int colorRes) {
            this.colorRes = colorRes;
        }
    }

    private static final int DEFAULT_DURATION = 2000;

    private static TipPopupWindow current;

    private final Runnable dismissTask = this::dismiss;
    private View anchor;

    private TipPopupWindow(Activity activity, Tip tip, String text) {
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(activity);
        int padding = ScreenUtil.dp2px(10.0F);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.white));
        textView.setText(text);
        setContentView(textView);
        setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(activity, tip.colorRes)));
        setOutsideTouchable(false);
        setFocusable(false);
    }

    public static void show(Activity activity, Tip tip, View anchor, String text) {
        showWithDuration(activity, tip, anchor, text, DEFAULT_DURATION);
    }

    /**
     * Nothing shows for a finishing activity or an anchor not attached to a window.
     */
    public static void showWithDuration(Activity activity, Tip tip, View anchor, String text, int durationMs) {
        dismissCurrent();
        if (activity == null || activity.isFinishing() || anchor == null || anchor.getWindowToken() == null) {
            return;
        }
        current = new TipPopupWindow(activity, tip, text);
        current.anchor = anchor;
        current.showAsDropDown(anchor);
        anchor.postDelayed(current.dismissTask, durationMs);
    }

    public static void dismissCurrent() {
        if (current != null && current.isShowing()) {
            current.anchor.removeCallbacks(current.dismissTask);
            current.dismiss();
        }
    }

    /**
     * Dismisses the tip on screen and drops it, so it holds on to no activity.
     */
    public static void release() {
        dismissCurrent();
        current = null;
    }
}
