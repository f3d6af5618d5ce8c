/*
 * Builds a bottom sheet of full-width text rows: one per item, plus an optional cancel row, all
 * added to the layout's root_layout container. The constructor builds the whole sheet at once,
 * show and dismiss drive it, and a click on any row reports that row's index to the listener set
 * with setListener. Clicking a row does not close the sheet itself.
 */
package com.widget.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvonia.uikit.R;

public class BottomMenuDialog {

    public interface OnItemSelectedListener {

        void onItemSelected(int which);
    }

    private BottomSheetDialog dialog;

    private OnItemSelectedListener listener;

    private int selectedIndex = -1;

    /**
     * textResColors, when given, must have at least items.length entries, and each value is used
     * directly as a color int for that row's text.
     */
    public BottomMenuDialog(final Context context, String[] items, int[] textResColors, boolean appendCancel) {
        dialog = createDialog(context, items, textResColors, appendCancel);
    }

    public BottomMenuDialog(final Context context, String[] items, boolean appendCancel) {
        this(context, items, null, appendCancel);
    }

    private BottomSheetDialog createDialog(final Context context, String[] items, int[] textResColors, boolean appendCancel) {
        final BottomSheetDialog dialog = new BottomSheetDialog(context);
        View content = LayoutInflater.from(context).inflate(R.layout.simple_bottom_sheet_dialog, null);
        LinearLayout root = content.findViewById(R.id.root_layout);
        // Converts 10 dp and 44 dp to pixels with rounding. At density 3.0, 10*3+0.5 = 30.5 gives
        // 30 px of padding and 44*3+0.5 = 132.5 gives a 132 px row height.
        int padding = (int) (Resources.getSystem().getDisplayMetrics().density * 10 + 0.5f);
        int mHeight = (int) (Resources.getSystem().getDisplayMetrics().density * 44 + 0.5f);
        LinearLayout.LayoutParams cParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
        // A 1 px bottom margin leaves a gap under every item row, and all item rows share this one
        // params object.
        cParams.setMargins(0, 0, 0, 1);
        boolean noColors = textResColors == null;
        for (int i = 0, len = items.length; i < len; i++) {
            // White is the default, and createItemView draws white as black text, so passing white
            // for a row also gives black text.
            int textColor = Color.WHITE;
            if (!noColors) {
                textColor = textResColors[i];
            }
            root.addView(createItemView(context, padding,
                    cParams, i, items[i], textColor));
        }

        // The cancel row is reported with index items.length, e.g. 3 for three items, and is set
        // apart by a top margin of the padding size instead of the 1 px gap.
        if (appendCancel) {
            LinearLayout.LayoutParams cancelParams =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mHeight);
            cancelParams.setMargins(0, padding, 0, 0);
            root.addView(createItemView(context, padding,
                    cancelParams, items.length, context.getString(R.string.cancel), Color.WHITE));
        }
        dialog.setContentView(content);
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

    private TextView createItemView(Context context, int padding,
                                    LinearLayout.LayoutParams cParams, final int which, String item, int textColor) {
        TextView tv = new TextView(context);
        tv.setLayoutParams(cParams);
        // Color.WHITE acts as the "no color" value because the row background is always white
        // here.
        tv.setTextColor(textColor == Color.WHITE ? Color.BLACK : textColor);
        tv.setBackgroundColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(padding, padding, padding, padding);
        tv.setText(item);
        tv.setTextSize(16);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(which);
            }
        });
        return tv;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }
}
