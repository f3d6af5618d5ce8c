/*
 * A bottom sheet offering delete or cancel. Delete asks for confirmation in a CustomDialog and, on
 * confirm, reports event code 1 to the listener passed to showWithListener. The sheet itself
 * deletes nothing; the caller acts on the code.
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.calvonia.R;
import com.calvonia.record.utils.IntEventListener;
import com.widget.dialog.CustomDialog;

public class RecordDeleteDialog implements View.OnClickListener {
    private BottomSheetDialog dialog;
    private Context context;
    /**
     * Replaced on each showWithListener call and read only when the confirmation is accepted.
     */
    private IntEventListener listener;

    public RecordDeleteDialog(Context context) {
        this.context = context;
        dialog = createDialog(context);
    }

    private BottomSheetDialog createDialog(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_cannel_case, null);
        dialog.setContentView(view);
        view.findViewById(R.id.tv_del).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        return dialog;
    }

    public void showWithListener(IntEventListener listener) {
        this.listener = listener;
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
        switch (v.getId()) {
            case R.id.tv_del:
                // The sheet closes right after the confirmation opens. The confirmation still
                // works because it uses the stored listener, not the sheet.
                confirmDelete();
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            default:
                break;
        }
    }

    private void confirmDelete() {
        new CustomDialog.Builder(context)
                .setTitle("温馨提示")
                .setContent("删除后无法恢复，确认删除该条回复吗？")
                .setCancelableAndOutside(true)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.delete)
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener((dialog, which) -> {
                    if (listener != null) {
                        // 0x01 is the only code this dialog sends.
                        listener.onEvent(0x01);
                    }
                })
                .show();
    }
}
