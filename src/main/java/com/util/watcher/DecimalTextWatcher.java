package com.util.watcher;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Keeps a price field a plain decimal number while it is typed: at most maxIntegerDigits before
 * the point and maxDecimalDigits after it, one point only, a leading point read as "0." and no
 * leading zeros ("05" becomes "5"). With 5 and 2, "123456" stays "12345" and "1.234" stays "1.23".
 */
public class DecimalTextWatcher implements TextWatcher {

    private final EditText editText;
    private final int maxIntegerDigits;
    private final int maxDecimalDigits;

    public DecimalTextWatcher(EditText editText, int maxIntegerDigits, int maxDecimalDigits) {
        this.editText = editText;
        this.maxIntegerDigits = maxIntegerDigits;
        this.maxDecimalDigits = maxDecimalDigits;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String fixed = fix(text);
        if (!fixed.equals(text)) {
            // Setting the text calls this watcher again, and the fixed text passes unchanged.
            editText.setText(fixed);
            editText.setSelection(fixed.length());
        }
    }

    private String fix(String text) {
        if (text.startsWith(".")) {
            text = "0" + text;
        }
        int dot = text.indexOf('.');
        String integer = dot < 0 ? text : text.substring(0, dot);
        String decimal = dot < 0 ? null : text.substring(dot + 1).replace(".", "");
        while (integer.length() > 1 && integer.startsWith("0")) {
            integer = integer.substring(1);
        }
        if (integer.length() > maxIntegerDigits) {
            integer = integer.substring(0, maxIntegerDigits);
        }
        if (decimal == null || maxDecimalDigits <= 0) {
            return integer;
        }
        if (decimal.length() > maxDecimalDigits) {
            decimal = decimal.substring(0, maxDecimalDigits);
        }
        return integer + "." + decimal;
    }
}
