/*
 * Shows playback speed choices from 0.5x to 2x in a bottom sheet and forwards taps on a speed row
 * to a caller-set listener. The caller marks the current speed through setSpeed, which redraws
 * every row. Tapping a row neither changes the mark nor closes the sheet by itself, so the caller
 * must do both. show and dismiss do nothing when the sheet is already in that state.
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.adapter.VideoSpeedListAdapter;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;

import java.util.Arrays;
import java.util.List;

public class VideoSpeedDialog {


    private Context context;

    private VideoSpeedListAdapter adapter;
    private BottomSheetDialog dialog;

    /**
     * Steps of 0.25 from 0.5 to 2. Row position i maps to speeds[i]; for example, position 2 is
     * 1.0.
     */
    private Float[] speeds = new Float[]{0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2f};


    public VideoSpeedDialog(Context context) {
        this.context = context;
        dialog = createDialog();
    }


    private BottomSheetDialog createDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.transparent_video_bottom_dialog_fragment_style);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_video_speed_list, null);
        RecyclerView recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        // A fixed-size list view over the array, so rows cannot be added or removed.
        List<Float> items = Arrays.asList(speeds);
        adapter = new VideoSpeedListAdapter(items);
        DecorationStyle style = new DecorationStyle();
        style.startInset = 0;
        // startInset 0 lets the dividers run the full width.
        recyclerView.addItemDecoration(SimpleItemDecoration.create(context, style));
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(adapter, view, i);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());
        dialog.setContentView(view);
        return dialog;
    }

    private BaseQuickAdapter.OnItemClickListener itemClickListener;

    public void setItemClickListener(BaseQuickAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setSpeed(float speed) {
        if (adapter != null) {
            // Redraws all rows so the mark also moves off the old speed.
            adapter.setSpeed(speed);
            adapter.notifyDataSetChanged();
        }
    }


    public void show() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
