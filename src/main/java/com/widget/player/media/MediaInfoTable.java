/*
 * Builds a label/value table. Each row is inflated from a layout into the given TableLayout, and
 * its two text views are found once and cached in a holder stored as the view's tag. Later
 * bindings reuse that holder to change the text in place.
 */
package com.widget.player.media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.calvonia.uikit.R;

public class MediaInfoTable {
    public TableLayout table;
    public ViewGroup container;
    private Context context;

    public MediaInfoTable(Context context, TableLayout tableInfo) {
        this.context = context;
        this.container = tableInfo;
        this.table = tableInfo;
    }

    public View addRow(String label, String value) {
        // Uses the default row layout. Any layout passed to addRowFromLayout must contain views
        // with ids name and value; otherwise that holder field stays null and its text is skipped.
        return addRowFromLayout(R.layout.table_media_info_row2, label, value);
    }

    public View addRowFromResource(int labelId, String value) {
        return addRow(context.getString(labelId), value);
    }

    public View addRowFromLayout(int resource, String label, String value) {
        // Passing the table as parent with attachToRoot false applies the table's layout params
        // without attaching the row, so the addView below adds it exactly once.
        ViewGroup row = (ViewGroup) LayoutInflater.from(context).inflate(resource, table, false);
        bindRow(row, label, value);
        table.addView(row);
        return row;
    }

    public InfoRowHolder getHolder(View view) {
        // Precondition: the tag is either unset or a holder made here, since any other tag type
        // makes this cast throw ClassCastException.
        InfoRowHolder holder = (InfoRowHolder) view.getTag();
        if (holder == null) {
            holder = new InfoRowHolder();
            holder.nameView = view.findViewById(R.id.name);
            holder.valueView = view.findViewById(R.id.value);
            view.setTag(holder);
        }
        return holder;
    }

    public void bindRow(View view, String label, String value) {
        InfoRowHolder holder = getHolder(view);
        holder.setName(label);
        holder.setValue(value);
    }

    public void bindValue(View view, String value) {
        InfoRowHolder holder = getHolder(view);
        holder.setValue(value);
    }

    private static class InfoRowHolder {
        public TextView nameView;
        public TextView valueView;

        public void setName(String name) {
            if (nameView != null) {
                nameView.setText(name);
            }
        }

        public void setValue(String value) {
            if (valueView != null) {
                valueView.setText(value);
            }
        }
    }
}
