/*
 * Bottom sheet of actions for one saved audio record: record more, rename, delete, cut or cancel.
 * Record reports event 2 through the callback, and cut opens AudioEditActivity for the record.
 * Rename and delete open a CustomDialog and save their change through RecordDbUtils only when
 * confirmed. Delete then posts event 1282 with the list position, and rename updates the row's
 * name in the given holder. Each action closes the sheet, while the follow-up dialogs stay open on
 * their own.
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.record.activity.AudioEditActivity;
import com.calvonia.record.model.Record;
import com.calvonia.record.model.RecordDbUtils;
import com.calvonia.record.utils.IntEventListener;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;

import org.greenrobot.eventbus.EventBus;

public class RecordOptionsDialog implements View.OnClickListener {
    private BottomSheetDialog dialog;
    private Context context;
    private Record record;
    /**
     * The -1 default is always replaced by the constructor's argument.
     */
    private int position = -1;
    private IntEventListener callback;
    /**
     * Row holder updated in place after a rename, so the list shows the new name without a reload.
     */
    private BaseViewHolder holder;

    public RecordOptionsDialog(Context context, int position, Record record, BaseViewHolder holder, IntEventListener callback) {
        this.record = record;
        this.position = position;
        this.context = context;
        this.callback = callback;
        this.holder = holder;
        dialog = createDialog(context);
    }

    private BottomSheetDialog createDialog(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View root = LayoutInflater.from(context).inflate(R.layout.dialog_record_buttom_case, null);
        dialog.setContentView(root);
        root.findViewById(R.id.tv_record).setOnClickListener(this);
        root.findViewById(R.id.tv_edit_name).setOnClickListener(this);
        root.findViewById(R.id.tv_del).setOnClickListener(this);
        root.findViewById(R.id.tv_cancel).setOnClickListener(this);
        root.findViewById(R.id.tv_cut_record).setOnClickListener(this);

        // Without a callback the record and cut actions have no way to run, so both are hidden.
        if (callback == null) {
            root.findViewById(R.id.tv_record).setVisibility(View.GONE);
            root.findViewById(R.id.tv_cut_record).setVisibility(View.GONE);
        } else {
            // Record is hidden once the length exceeds 3599, so 3600 hides it; cut shows only
            // above 2, so 3 shows it and 2 hides it.
            root.findViewById(R.id.tv_record).setVisibility(record.getAudioLength() > 3599 ? View.GONE : View.VISIBLE);
            root.findViewById(R.id.tv_cut_record).setVisibility(record.getAudioLength() > 2 ? View.VISIBLE : View.GONE);
        }
        return dialog;
    }

    public void show() {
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_record:
                if (callback != null) {
                    // Event 2 is the only value sent; the owner of the callback decides what it
                    // means.
                    callback.onEvent(2);
                }
                dismiss();
                break;
            case R.id.tv_edit_name:
                // The rename dialog is a separate CustomDialog, so it stays open after the sheet
                // is dismissed.
                showRenameDialog();
                dismiss();
                break;
            case R.id.tv_del:
                confirmDelete();
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_cut_record:
                AudioEditActivity.start(context, record);
                dismiss();
                break;

        }
    }

    private void confirmDelete() {
        new CustomDialog.Builder(context).setTitle(R.string.delete_this_audio_file)
                .setContent(R.string.delete_audio_file_confirm)
                .setShowChoiceInput(true)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.delete)
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener((dialog, which) -> {
                    // The row is deleted from the database first, then event 1282 with the
                    // position is posted for subscribers to update the list.
                    RecordDbUtils.getInstance().del(record);
                    EventBus.getDefault().post(new TaggedValueSlot(1282, position));
                }).show();
    }

    private void showRenameDialog() {
        // The input is capped at 15 characters, and the confirm listener checks the trimmed name
        // again.
        new CustomDialog.Builder(context)
                .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT)
                .setTitle(R.string.input_audio_file_name)
                .setContent(R.string.audio_file_name_limit_tips)
                .setInputMaxLength(15)
                .setInputText(record.getAudioName())
                .setShowKeyboard(true)
                .setShowChoiceInput(true)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.save)
                .setPositiveListener((dialog, which) -> {
                    // Trimming means input that is only spaces counts as empty, and "  ab  " is
                    // saved as "ab".
                    String name = dialog.getInputView().getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        // A name longer than 15 characters after trimming is rejected with a
                        // warning, and nothing is saved.
                        if (name.length() > 15) {
                            ToastUtil.showWarning(context, context.getString(R.string.audio_file_name_too_long));
                        } else {
                            record.setAudioName(name);
                            // The database is updated before the holder text changes, so the row
                            // shows the name that was saved.
                            RecordDbUtils.getInstance().update(record);
                            holder.setText(R.id.tv_name, record.getAudioName());
                        }
                    } else {
                        ToastUtil.showWarning(context, context.getString(R.string.audio_fiel_name_can_not_empty));
                    }
                }).show();
    }
}
