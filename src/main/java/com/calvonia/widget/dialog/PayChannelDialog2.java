/*
 * Shows a pay-channel bottom sheet that closes itself three seconds after each show call. Its
 * close view does not dismiss the sheet; instead it calls buyLecture(true) on the given
 * LecturePresenter.
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.calvonia.R;
import com.calvonia.lecture.helper.LecturePresenter;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class PayChannelDialog2 {

    private Context context;
    private BottomSheetDialog dialog;
    private LecturePresenter helper;

    public PayChannelDialog2(Context context, LecturePresenter helper) {
        this.context = context;
        this.helper = helper;
        dialog = createDialog();
    }

    private BottomSheetDialog createDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.transparent_video_bottom_dialog_fragment_style);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pay_channel_show, null);
        // Tapping close starts the purchase through the presenter. The sheet stays open until the
        // timer or a dismiss call closes it.
        view.findViewById(R.id.close).setOnClickListener(v -> helper.buyLecture(true));
        dialog.setContentView(view);
        return dialog;
    }

    public void show() {
        if (this.dialog != null && !this.dialog.isShowing()) {
            dialog.show();
        }
        // dismiss automatically after three seconds
        AndroidSchedulers.mainThread().scheduleDirect(this::dismiss, 3L, TimeUnit.SECONDS);
    }


    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
