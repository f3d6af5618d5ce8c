/*
 * Shows a small non-focusable tip popup with the given text, placed above an anchor view, with a
 * triangle indicator aimed at the anchor's centre. The constructor configures the window and
 * inflates the content. showNear then measures the anchor, positions the popup and shows it after
 * a short delay.
 */
package com.calvonia.classroom.discuss;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.widget.view.TriangleIndicatorView;
import com.util.display.ScreenUtil;

public class RemindPopup extends PopupWindow {

    private TriangleIndicatorView indicatorView;

    public RemindPopup(Context context,String content) {
        super();
        // Must be assigned before initView, which inflates the layout with this context.
        this.context = context;

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        setAnimationStyle(R.style.remind_popup_window_anim_style);
        setOutsideTouchable(true);
        // Not focusable, so the popup does not take focus or key input from the screen beneath,
        // while outside touches can still dismiss it.
        setFocusable(false);
        initView(content);
    }

    private Context context;

    private void initView(String content) {
        View inflate = View.inflate(context, R.layout.popupwindow_remind, null);
        indicatorView = inflate.findViewById(R.id.root);
        TextView textView = inflate.findViewById(R.id.resell_content);
        textView.setText(content);
        setContentView(inflate);
    }

    public void showNear(View anchor) {
        // Waiting 200 ms before measuring means the anchor's position is read after pending layout
        // passes have had a chance to run.
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (anchor != null) {
                    int[] location = new int[2];
                    anchor.getLocationOnScreen(location);

                    // The triangle points at the anchor's horizontal centre, measured from the
                    // popup's left edge (kept on screen by the window manager).
                    int anchorCenterX = location[0] + anchor.getWidth() / 2;
                    // Example, with 103 dp = 309 px: an anchor centre at 500 px puts the popup's
                    // left edge at 191, so the triangle sits at 309. A centre at 200 px would give
                    // a negative left edge, so the popup is held at 0 and the triangle sits at
                    // 200.
                    indicatorView.setIndicatorCenterX(anchorCenterX - Math.max(0, anchorCenterX - ScreenUtil.dp2px(103.0F)));
                    // The left edge is 103 dp left of the anchor centre and the top is 80 dp above
                    // the anchor's top, so the popup appears over the anchor.
                    showAtLocation(anchor, Gravity.NO_GRAVITY, location[0] + anchor.getWidth() / 2 - ScreenUtil.dp2px(103.0F), location[1] - ScreenUtil.dp2px(80.0F));
                }
            }
        }, 200);
    }
}
