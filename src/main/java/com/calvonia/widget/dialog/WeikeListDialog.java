/*
 * Shows a caller-supplied list of BaseListItemModel entries in a bottom sheet and forwards row
 * taps to a listener set later. The list is handed to the adapter as given at construction, and
 * nothing here reloads it. A close view dismisses the sheet. show and dismiss skip calls that
 * would not change its state.
 */
package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.calvonia.R;
import com.calvonia.base.decoration.DecorationStyle;
import com.calvonia.base.decoration.SimpleItemDecoration;
import com.calvonia.base.model.BaseListItemModel;
import com.calvonia.main.adapter.WeikeListAdapter;

import java.util.List;

public class WeikeListDialog {

    private Context context;

    private WeikeListAdapter adapter;
    private BottomSheetDialog dialog;
    /**
     * Must be set before createDialog runs, since the adapter is built from it there.
     */
    private List<BaseListItemModel> items;

    public WeikeListDialog(Context context, List<BaseListItemModel> items) {
        this.context = context;
        this.items = items;
        dialog = createDialog();
    }

    private BottomSheetDialog createDialog() {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_weike_list, null);
        RecyclerView recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        DecorationStyle style = new DecorationStyle();
        style.startInset = 0;
        recyclerView.addItemDecoration(SimpleItemDecoration.create(context, style));
        adapter = new WeikeListAdapter(items);
        // The field is read at tap time, so setOnItemClickListener may be called after
        // construction. Without it, taps are ignored.
        adapter.setOnItemClickListener((adapter, view1, position) -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(adapter, view1, position);
            }
        });
        recyclerView.setAdapter(adapter);
        // Close only hides the sheet; the adapter and items stay for the next show.
        view.findViewById(R.id.close).setOnClickListener(v -> dismiss());
        dialog.setContentView(view);
        return dialog;
    }

    private BaseQuickAdapter.OnItemClickListener itemClickListener;

    public void setOnItemClickListener(BaseQuickAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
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
