/*
 * Shows a bottom sheet of actions for a discussion entry and reports the chosen action to a
 * caller-supplied listener as the tapped view's resource id. The sheet and its click wiring are
 * built once in the constructor. Each call to showWithTopState replaces the listener and sets the
 * pin label before showing the sheet. Reply, pin and the filter option forward their id and then
 * close the sheet; cancel only closes it.
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.record.utils.IntEventListener;

public class DiscussActionDialog implements View.OnClickListener {

    private TextView cancelFilterView;
    private TextView topView;
    private Context context;
    /**
     * Built once in the constructor and reused for every show, so the click wiring done in
     * createDialog stays in place across shows.
     */
    private BottomSheetDialog dialog;

    public DiscussActionDialog(Context context) {
        this.context = context;
        dialog = createDialog(context);
    }

    private BottomSheetDialog createDialog(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_click_discuss_case, null);
        view.findViewById(R.id.tv_reply).setOnClickListener(this);
        cancelFilterView = view.findViewById(R.id.tv_cancel_filter);
        cancelFilterView.setOnClickListener(this);
        topView = view.findViewById(R.id.tv_top);
        topView.setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Set on each showWithTopState call. If a tap arrives before any show, this is still null, so
     * the sheet only closes.
     */
    private IntEventListener listener;


    /**
     * topState true picks the first label and false the second, so the same sheet can offer either
     * pinning or unpinning.
     */
    public void showWithTopState(boolean topState, IntEventListener listener) {
        this.listener = listener;
        if (topState) {
            topView.setText("取消置顶");
        } else {
            topView.setText("置顶心得");
        }
        if (dialog != null) {
            dialog.show();
        }
    }


    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        // The listener receives the view id itself, for example R.id.tv_top, so callers switch on
        // these ids.
        switch (v.getId()) {
            case R.id.tv_top:
                if (listener != null) {
                    listener.onEvent(R.id.tv_top);
                }
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_reply:
                if (listener != null) {
                    listener.onEvent(R.id.tv_reply);
                }
                dismiss();
                break;
            case R.id.tv_cancel_filter:
                if (listener != null) {
                    listener.onEvent(R.id.tv_cancel_filter);
                }
                dismiss();
                break;
            default:
                break;
        }
    }
}
