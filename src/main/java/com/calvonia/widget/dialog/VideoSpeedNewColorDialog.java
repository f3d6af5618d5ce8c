/*
 * Works like the other speed sheet, but with its own layout, its own row adapter and dividers
 * inset 15 dp. Taps go straight to the listener from setItemClickListener, which must apply the
 * speed and close the sheet itself. setSpeed marks the current value and redraws all rows. With no
 * listener set, a tap does nothing.
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.adapter.VideoSpeedListNewColorAdapter;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.util.display.ScreenUtil;

import java.util.Arrays;
import java.util.List;

public class VideoSpeedNewColorDialog {


    private Context context;

    private VideoSpeedListNewColorAdapter adapter;
    private BottomSheetDialog dialog;

    /**
     * Position i corresponds to speeds[i]; for example, position 4 is 1.5x.
     */
    private Float[] speeds = new Float[]{0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 1.75f, 2f};


    public VideoSpeedNewColorDialog(Context context) {
        this.context = context;
        dialog = createDialog();
    }


    private BottomSheetDialog createDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(context, R.style.transparent_video_bottom_dialog_fragment_style);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_video_speed_list_new_color, null);
        RecyclerView recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        List<Float> items = Arrays.asList(speeds);
        adapter = new VideoSpeedListNewColorAdapter(items);
        DecorationStyle style = new DecorationStyle();
        // Dividers start 15 dp in from the start edge, converted to pixels for the current screen.
        style.startInset = ScreenUtil.dp2px(15.0F);
        recyclerView.addItemDecoration(SimpleItemDecoration.create(context, style));
        // The field is looked up on each tap, so a listener set after construction is still used.
        adapter.setOnItemClickListener((adapter, view1, position) -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(adapter, view1, position);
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
            // notifyDataSetChanged refreshes every row, so only the new speed shows as marked.
            adapter.setSpeed(speed);
            adapter.notifyDataSetChanged();
        }
    }


    public void show() {
        // Skips the call when the sheet is already showing; dismiss has the matching check.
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
