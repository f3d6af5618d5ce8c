/*
 * Holds a quality choice's label and format code, and picks a display name from the label or, when
 * the label is empty, from substrings of the format code.
 */
package com.widget.dialog;

import android.text.TextUtils;

public class QualityOption {
    private String formatCode;
    private String label;

    public QualityOption(String label, String formatCode) {
        this.label = label;
        this.formatCode = formatCode;
    }

    public String getFormatCode() {
        return formatCode;
    }

    public String getDisplayName() {
        // The checks run in the order f20, f40, f30, so a code containing more than one takes the
        // first match, and a code containing none gets the last fixed name.
        if (TextUtils.isEmpty(this.label)) {
            if (formatCode.contains("f20")) {
                return "流畅";
            } else if (formatCode.contains("f40")) {
                return "高清";
            } else if (formatCode.contains("f30")) {
                return "标清";
            } else {
                return "原画";
            }
        } else {
            return label;
        }
    }

    @Override
    public String toString() {
        // Returns the raw label, which can be null or empty, rather than getDisplayName's
        // fallback.
        return label;
    }
}
