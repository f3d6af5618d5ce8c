package com.calvonia.classroom.tips;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.widget.view.TriangleIndicatorView;
import com.util.display.ScreenUtil;

/**
 * A one-line tip above the teacher's material entry (for example where the recordings can be sent
 * from again); its triangle points down at the entry. A tap outside closes it.
 */
public class MaterialTipPopup extends PopupWindow {

    private final TriangleIndicatorView indicatorView;

    public MaterialTipPopup(Context context, String text) {
        super(context);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        setOutsideTouchable(true);
        setFocusable(false);
        View view = View.inflate(context, R.layout.popup_material_tip, null);
        indicatorView = view.findViewById(R.id.root);
        indicatorView.setIndicatorGravity(Gravity.BOTTOM);
        TextView textView = view.findViewById(R.id.tv_tip);
        textView.setText(text);
        setContentView(view);
    }

    /**
     * Shown once the anchor is laid out: centred over it and just above its top edge. A missing
     * anchor shows nothing.
     */
    public void showAt(View anchor) {
        if (anchor == null) {
            return;
        }
        anchor.post(() -> {
            if (anchor.getWindowToken() == null) {
                return;
            }
            View content = getContentView();
            content.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            int anchorCenterX = location[0] + anchor.getWidth() / 2;
            int x = Math.max(0, anchorCenterX - content.getMeasuredWidth() / 2);
            indicatorView.setIndicatorCenterX(anchorCenterX - x);
            showAtLocation(anchor, Gravity.NO_GRAVITY, x, location[1] - content.getMeasuredHeight() - ScreenUtil.dp2px(2.0F));
        });
    }
}
