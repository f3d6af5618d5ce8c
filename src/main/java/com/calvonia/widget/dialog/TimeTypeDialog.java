/*
 * Lets the user pick a time type from TimeType.getTimeTypeList() in a bottom sheet with a header
 * row, highlighting the current choice. The selected index passed to the constructor must be
 * stored before createDialog runs, because that is when the adapter reads it and the list scrolls
 * to it. A tap moves the highlight and then reaches the listener given to setOnItemClickListener.
 * The sheet stays open until cancel or dismiss is called.
 */
package com.calvonia.widget.dialog;

import android.app.Activity;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.player.adapter.TimeTypeListAdapter;
import com.calvonia.player.model.TimeType;

public class TimeTypeDialog implements BaseQuickAdapter.OnItemClickListener {

    /**
     * -1 means no choice yet: nothing is highlighted and the list is not scrolled.
     */
    private int selectedIndex = -1;
    private Activity activity;
    private BottomSheetDialog dialog;
    private TimeTypeListAdapter adapter;


    public TimeTypeDialog(Activity activity, int selectedIndex) {
        this.activity = activity;
        this.selectedIndex = selectedIndex;
        dialog = createDialog();
    }

    private BottomSheetDialog createDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(activity, R.style.transparent_video_bottom_dialog_fragment_style);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_time_type_list, null);
        RecyclerView recyclerView = view.findViewById(com.shifang.edu.R.id.recycler_view);
        adapter = new TimeTypeListAdapter(TimeType.getTimeTypeList());
        adapter.setSelectedPosition(selectedIndex);
        // Inside the lambda, the parameter named adapter shadows the field. So this.adapter is
        // used to move the highlight before the tap is forwarded.
        adapter.setOnItemClickListener((adapter, view1, position) -> {
            this.adapter.setSelectedPosition(position);
            TimeTypeDialog.this.onItemClick(adapter, view1, position);
        });
        adapter.addHeaderView(createHeaderView(recyclerView));
        recyclerView.addItemDecoration(SimpleItemDecoration.create(activity, new DecorationStyle()));
        recyclerView.setAdapter(adapter);
        if (selectedIndex != -1) {
            recyclerView.scrollToPosition(selectedIndex);
        }
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        dialog.setContentView(view);
        return dialog;
    }

    private View createHeaderView(RecyclerView parent) {
        // Inflated against the RecyclerView with attachToRoot false, so it gets list layout params
        // without being added to the list twice.
        return LayoutInflater.from(activity).inflate(R.layout.layout_head_intr_time, parent, false);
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

    /**
     * Optional; when it is unset, taps only move the highlight.
     */
    private BaseQuickAdapter.OnItemClickListener itemClickListener;

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
        if (this.itemClickListener != null) {
            this.itemClickListener.onItemClick(adapter, view, i);
        }
    }

    public void setOnItemClickListener(BaseQuickAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
