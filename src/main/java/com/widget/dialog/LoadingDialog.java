/*
 * Keeps at most one loading dialog in a static field. showLoading cancels any stored dialog before
 * building and showing a new one, and dismissLoading cancels the stored dialog and drops it.
 */
package com.widget.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvonia.uikit.R;

/**
 * 加载中弹框工具类
 */
@SuppressLint("InflateParams")
public class LoadingDialog {

    private static Dialog dialog;

    //显示数据加载时的动画Dialog
    public static Dialog showLoading(Activity activity, boolean cancelable, String message) {
       if (dialog != null) {
           dialog.cancel();
       }
       View inflate = LayoutInflater.from(activity).inflate(R.layout.base_dialog_loading, null);
       ((TextView) inflate.findViewById(R.id.tv_msg)).setText(message);
       dialog = new Dialog(activity, R.style.dialog_style);
       dialog.setCancelable(cancelable);
       // The back key cancels only when cancelable is true, while a touch outside the dialog never
       // cancels it.
       dialog.setCanceledOnTouchOutside(false);
       // MATCH_PARENT in both directions lets the inflated layout fill the dialog window.
       dialog.setContentView(inflate, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
       dialog.show();
       return dialog;
   }

   //关闭数据加载的动画Dialog
   public static void dismissLoading() {
       // The reference is released after cancel.
       if (dialog != null) {
           dialog.cancel();
           dialog = null;
       }
   }
}
