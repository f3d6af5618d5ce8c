/*
 * Adds a progress dialog to ToastDialogObserver: the dialog is built in the constructor when
 * showLoading is set, shown once the subscription arrives, and dismissed on completion or failure,
 * optionally after a short extra delay. Dismissing or cancelling also drops the dialog and context
 * references, so this observer shows nothing afterwards. Cancelling the dialog asks the hosting
 * activity to clear its requests.
 */
package com.calvonia.network.observer;

import android.content.Context;
import android.content.DialogInterface;

import com.calvonia.base.activity.BaseActivity;
import com.calvonia.network.exception.ApiException;
import com.calvonia.widget.dialog.EasyProgressDialog;

import io.reactivex.disposables.Disposable;

/**
 * 描述：显示错误的通用消息
 * 且有 独立的loading动画
 * 根据回话状态来 跳转登录
 * 继承 ToastDialogObserver 的功能
 */
public abstract class LoadingObserver<T> extends ToastDialogObserver<T> {

    private EasyProgressDialog loadingDialog;
    private boolean showLoading = true;

    public LoadingObserver(Context context, boolean showLoading, boolean showError) {
        this(context, showLoading, showError, true);
    }

    public LoadingObserver(Context context, boolean showLoading, boolean showError, boolean keepMinDuration) {
        super(context, showError);
        this.showLoading = showLoading;
        // The field initializers below run before this constructor body, so the value assigned
        // here is the one kept.
        this.keepMinDuration = keepMinDuration;

        if (showLoading) {

            loadingDialog = createLoadingDialog(context);
        }
    }

    public LoadingObserver(Context context) {
        this(context, true);
    }

    public LoadingObserver(Context context, boolean showLoading) {
        this(context, showLoading, true);
    }


    private boolean keepMinDuration = false;
    private long startTime;
    private long endTime;

    @Override
    protected void addDisposable(Disposable disposable) {
        super.addDisposable(disposable);
        startTime = System.currentTimeMillis();
        show();
    }

    /**
     * This fills in the abstract hook, so a subclass overriding onFailure must call super or the
     * dialog stays up; it runs after the toast and login dialog, which therefore still see the
     * context.
     */
    @Override
    protected void onFailure(ApiException e) {
        endTime = System.currentTimeMillis();
        dismissWithDelay();
    }

    @Override
    protected void onCompleted() {
        super.onCompleted();
        endTime = System.currentTimeMillis();
        dismissWithDelay();
    }

    private void dismissWithDelay() {
        if (!keepMinDuration) {
            dismiss();
            return;
        }
        // A request that ran a second or more closes at once; a faster one closes a fixed 500 ms
        // later, so 300 ms elapsed gives about 800 ms on screen, not a full second.
        if (endTime - startTime >= 1000) {
            dismiss();
        } else {
            if (context != null && context instanceof BaseActivity) {
                ((BaseActivity) context).getHandler().postDelayed(() -> dismiss(), 500);
            } else {
                // Without an activity handler there is nothing to post to, so dismissal is
                // immediate.
                dismiss();
            }
        }
    }

    //取消加载框时清除请求

    protected void onDialogCancel(DialogInterface dialog) {
        // Cancelling hands request clearing to the activity, then drops both references, so a
        // later error shows neither toast nor login dialog.
        if (context != null) {
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).clearRequest();
            }
        }

        if (loadingDialog != null) {
            loadingDialog = null;
        }

        if (context != null) {
            context = null;
        }
    }


    private EasyProgressDialog createLoadingDialog(Context context) {
        EasyProgressDialog loadingDialog = new EasyProgressDialog(context);
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);


        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                onDialogCancel(dialog);
            }
        });

        return loadingDialog;
    }

    private void dismiss() {
        // The dialog is only touched while the activity is neither finishing nor destroyed; the
        // references are cleared either way.
        if (showLoading && context instanceof BaseActivity && !((BaseActivity) context).isFinishing() && !((BaseActivity) context).isDestroyedCompatible()) {
            if (loadingDialog != null) {
                loadingDialog.dismissAndStop();
            }
        }

        if (loadingDialog != null) {
            loadingDialog = null;
        }
        if (context != null) {
            context = null;
        }
    }

    private void show() {
        // Nothing is shown when showLoading is off, the context is not a BaseActivity, or the
        // activity is going away.
        if (showLoading && context instanceof BaseActivity && !((BaseActivity) context).isFinishing() && !((BaseActivity) context).isDestroyedCompatible()) {
            if (loadingDialog != null) {
                loadingDialog.showAndPlay();
            }
        }
    }


}
