/*
 * Shows a popup with a line of text, sized to its content over a transparent background. It is
 * neither outside-touchable nor focusable, so a touch outside does not dismiss it and input focus
 * stays with the window below.
 */
package com.widget.popupwindow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvonia.uikit.R;

/**
 * 转售分享提示弹窗
 */
public class ShareResellPopupWindow extends PopupWindow {
    private Context context;

    public ShareResellPopupWindow(Context context, String content) {
        super();
        this.context = context;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(context.getResources().getDrawable(R.color.transparent));
        setOutsideTouchable(false);
        setFocusable(false);
        setContent(content);
    }

    private void setContent(String content) {
        View contentView = View.inflate(context, R.layout.popupwindow_share_resell, null);
        TextView tv = contentView.findViewById(R.id.resell_content);
        tv.setText(content);
        setContentView(contentView);
    }
}
