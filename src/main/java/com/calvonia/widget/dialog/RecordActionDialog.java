/*
 * Offers actions on one saved audio record from a list row: preview its lecture, rename it, copy
 * it or delete it. The constructor keeps the record, its list position, the row's view holder and
 * an event listener, then builds the sheet. Renaming writes to the database and updates the row
 * text through the holder. Copying duplicates the audio file and saves a new record. Deleting
 * removes the record and announces its position on the EventBus. Rename and delete open a
 * CustomDialog and close the sheet at once, so their second step runs inside that dialog.
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.AppContextHolder;
import com.chad.library.adapter.base.BaseViewHolder;
import com.calvonia.R;
import com.calvonia.base.event.TaggedValueSlot;
import com.calvonia.lecture.activity.LectureDetailActivity;
import com.calvonia.lecture.activity.RecordLectureDetailActivity;
import com.calvonia.record.model.Record;
import com.calvonia.record.model.RecordDbUtils;
import com.calvonia.record.utils.IntEventListener;
import com.util.file.FileUtil;
import com.util.toast.ToastUtil;
import com.widget.dialog.CustomDialog;

import org.greenrobot.eventbus.EventBus;

import java.io.File;

public class RecordActionDialog implements View.OnClickListener {

    private BottomSheetDialog dialog;
    /**
     * Changed in place by editName, so the caller's object sees the new name.
     */
    private Record record;
    /**
     * Sent with the delete event so listeners can drop the matching row. -1 is only the default
     * before the constructor sets it.
     */
    private int position = -1;
    private Context context;
    private IntEventListener eventListener;
    /**
     * The row holder whose name text editName updates directly after a rename.
     */
    private BaseViewHolder holder;

    public RecordActionDialog(Context context, int position, Record record, BaseViewHolder holder, IntEventListener eventListener) {
        this.record = record;
        this.position = position;
        this.context = context;
        this.eventListener = eventListener;
        this.holder = holder;
        dialog = createDialog(context);
    }

    private BottomSheetDialog createDialog(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_release_record_buttom_case, null);
        dialog.setContentView(view);
        view.findViewById(R.id.tv_preview).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_edit_name).setOnClickListener(this);
        view.findViewById(R.id.tv_copy).setOnClickListener(this);
        view.findViewById(R.id.tv_del).setOnClickListener(this);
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
    public void onClick(View v) {
        // Each option closes the sheet after its action except copy. Copy closes it only from
        // inside copyRecord on success, so the sheet stays open after a failed copy.
        switch (v.getId()) {
            case R.id.tv_preview:
                preview();
                dismiss();
                break;
            case R.id.tv_cancel:
                dismiss();
                break;
            case R.id.tv_edit_name:
                editName();
                dismiss();
                break;
            case R.id.tv_copy:
                copyRecord();
                break;
            case R.id.tv_del:
                confirmDelete();
                dismiss();
                break;
            default:
                break;
        }
    }


    /**
     * Copies the audio file to a fresh path from AppContextHolder, then saves a new record. The
     * new record carries over the user, length, content, name and the two flags, but takes the
     * current time as its timestamp and the new file path as its audio url.
     */
    private void copyRecord() {
        if (record != null) {
            File file = new File(record.getAudio_url());
            // A missing source file stops here with an error toast, and no file or database entry
            // is created.
            if (!file.exists()) {
                ToastUtil.showError(context, "文件丢失，复制失败");
                return;
            }
            Record newRecord = new Record();
            String url = AppContextHolder.newRecordFilePath();
            boolean result = FileUtil.copyFile(file, new File(url));
            if (result) {
                newRecord.setTime(System.currentTimeMillis());
                newRecord.setUser_id(record.getUser_id());
                newRecord.setAudioLength(record.getAudioLength());
                newRecord.setAudio_url(url);
                newRecord.setAudioContent(record.getAudioContent());
                newRecord.setAudioName(record.getAudioName());
                newRecord.setUserBackgroundMusic(record.isUserBackgroundMusic());
                newRecord.setUserCut(record.isUserCut());
                // Saved only after the file copy succeeded, so the new entry refers to a file that
                // was written.
                RecordDbUtils.getInstance().save(newRecord);
                // 1281: a record was copied
                EventBus.getDefault().post(new TaggedValueSlot(1281, record));
                ToastUtil.showSuccess(context, "复制成功");
                // Code 6 tells the caller that a copy was made.
                eventListener.onEvent(6);
                dismiss();
            } else {
                ToastUtil.showError(context, "复制失败");
            }
        }
    }


    /**
     * The record is deleted only when the user confirms. Cancelling or tapping outside leaves it
     * untouched.
     */
    private void confirmDelete() {
        new CustomDialog.Builder(context)
                .setTitle(R.string.delete_this_audio_file)
                .setContent(R.string.delete_audio_file_confirm)
                .setCancelableAndOutside(true)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.delete)
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener((dialog, which) -> {
                    RecordDbUtils.getInstance().del(record);
                    // 1288: the record at this position was deleted
                    EventBus.getDefault().post(new TaggedValueSlot(1288, position));
                })
                .show();
    }


    /**
     * The input field is limited to 15 characters and is prefilled with the current name.
     */
    private void editName() {
        new CustomDialog.Builder(context)
                .setType(CustomDialog.Builder.DIALOG_TYPE_INPUT)
                .setTitle(R.string.input_audio_file_name).setContent(R.string.audio_file_name_limit_tips)
                .setInputMaxLength(15)
                .setInputText(record.getAudioName())
                .setShowKeyboard(true)
                .setCancelableAndOutside(true)
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.save)
                .setPositiveListener((dialog, tag) -> {
                    String name = dialog.getInputView().getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        // The length is checked again after trimming. A name that fails either
                        // check keeps the old value, and nothing is saved.
                        if (name.length() > 15) {
                            ToastUtil.showWarning(context, context.getString(R.string.audio_file_name_too_long));
                            return;
                        }
                        record.setAudioName(name);
                        RecordDbUtils.getInstance().update(record);
                        // Refreshes the visible row without reloading the whole list.
                        holder.setText(R.id.tv_name, record.getAudioName());
                    } else {
                        ToastUtil.showWarning(context, context.getString(R.string.audio_fiel_name_can_not_empty));
                    }

                })
                .show();
    }


    /**
     * For example, "live&&42" opens LectureDetailActivity for id 42 and "record&&42" opens
     * RecordLectureDetailActivity. Any other type, or a value that does not split into exactly two
     * parts, does nothing.
     */
    private void preview() {
        // otherInfo has the form "type&&lectureId"
        String otherInfo = record.getOtherInfo();
        String[] values = otherInfo.split("&&");
        if (values.length == 2) {
            String type = values[0];
            switch (type) {
                case "live":
                    LectureDetailActivity.start(context, Integer.parseInt(values[1]));
                    break;
                case "record":
                    RecordLectureDetailActivity.start(context, Integer.parseInt(values[1]));
                    break;
                default:
                    break;
            }
        }

    }
}
