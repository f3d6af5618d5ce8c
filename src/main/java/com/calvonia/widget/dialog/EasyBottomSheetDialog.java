/*
 * Lists plain strings in a bottom sheet and hands the tapped string to an OnSelectListener. The
 * constructor builds the sheet, its RecyclerView and the adapter once. After that, replaceItems
 * swaps the contents and show and dismiss toggle the sheet. The adapter and the tap handler share
 * one LinkedList, so the index the adapter reports maps straight back to the string. A footer row
 * closes the sheet.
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
import com.util.display.ScreenUtil;

import java.util.LinkedList;

public class EasyBottomSheetDialog {


    /**
     * Read on every row tap, so setOnSelectListener has to be called before the user can tap a
     * row.
     */
    private OnSelectListener selectListener;

    public EasyBottomSheetDialog(Context context) {
        dialog = createDialog(context);
    }


    /**
     * Initialised before the constructor body runs, so createDialog can already hand this list to
     * the adapter.
     */
    private LinkedList<String> items = new LinkedList<>();

    private BottomSheetDialog dialog;
    /**
     * Stored and returned as given; nothing in this class reads or changes it.
     */
    private int selectedIndex = -1;
    private EasyBottomSheetAdapter adapter;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    private BottomSheetDialog createDialog(Context context) {
        BottomSheetDialog dialog = new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.easy_bottom_sheet_dialog, null);
        RecyclerView recyclerView = view.findViewById(com.shifang.edu.R.id.recyclerView);
        DecorationStyle style = new DecorationStyle();
        style.startInset = 0;
        // Leaves a 1 dp gap between rows, converted to pixels for the current screen.
        style.space = ScreenUtil.dp2px(1.0F);
        recyclerView.addItemDecoration(SimpleItemDecoration.create(context, style));
        adapter = new EasyBottomSheetAdapter(items);
        adapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int i) {
                // i indexes the shared list; for example, tapping the second row passes
                // items.get(1).
                selectListener.onSelect(items.get(i));
            }
        });
        View footerView = LayoutInflater.from(context).inflate(R.layout.easy_bottom_sheet_dialog_footer_view, null);
        // The footer sits after the last row and closes the sheet without calling the listener.
        footerView.setOnClickListener(v -> dismiss());
        adapter.setFooterView(footerView);
        recyclerView.setAdapter(adapter);
        dialog.setContentView(view);
        return dialog;
    }

    public void replaceItems(LinkedList<String> items) {
        // Empties the list read by the tap handler (the adapter's own list, so the list is told),
        // then adds the new strings through the adapter so the rows refresh.
        this.items.clear();
        this.adapter.notifyDataSetChanged();
        this.adapter.addData(items);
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


    public void setOnSelectListener(OnSelectListener selectListener) {
        this.selectListener = selectListener;
    }


    public interface OnSelectListener {
        public void onSelect(String item);
    }
}
