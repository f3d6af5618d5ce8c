package com.calvonia.widget.dialog;

import android.content.Context;
import android.support.annotation.NonNull;

/**
 * The loading dialog under the name the find pages use: LoadingDialog with its easy loading
 * layout and style.
 */
public class EasyLoadingDialog extends LoadingDialog {

    public EasyLoadingDialog(@NonNull Context context) {
        super(context);
    }
}
