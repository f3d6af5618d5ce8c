/*
 * RxJava observer base that reports errors to the user: every error becomes an ApiException, its
 * message is shown as a toast when showError is set, codes -999 and 401 also open a login dialog,
 * and onFailure runs last. Items go to onResult, which by default forwards to onSuccess, and the
 * subscription is registered with a BaseActivity context.
 */
package com.calvonia.network.observer;

import android.content.Context;
import android.os.Looper;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.network.exception.ApiException;
import com.util.toast.ToastUtil;
import com.widget.dialog.WeikeDialog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

/**
 * 描述：显示错误的通用消息
 * 根据回话状态来 跳转登录
 */
public abstract class ToastDialogObserver<T> implements Observer<T>{


    public Context context;

    public boolean showError = true;

    public ToastDialogObserver(Context context, boolean showError) {
        this.context = context;
        this.showError = showError;
    }

    public ToastDialogObserver(Context context) {
        this(context, true);
    }


    @Override
    public void onSubscribe(Disposable disposable) {
        addDisposable(disposable);
    }

    @Override
    public void onNext(T t) {
        onResult(t);
    }

    @Override
    public void onComplete() {
        onCompleted();
    }

    protected void onCompleted() {

    }

    @Override
    public void onError(Throwable throwable) {
        if (throwable instanceof ApiException) {
            handleError((ApiException) throwable);
        } else {
            // Other throwables get code 123, so they can show a toast but never the login dialog.
            handleError(new ApiException(throwable, 123));
        }
    }

    private void handleError(ApiException e) {
        e.printStackTrace();
        // The posted lambdas read this copy, which stays set even if a subclass nulls the context
        // field before they run on the main thread.
        final Context ctx = context;

        //错误消息的显示
        if (context != null && showError) {
            // Toasts and dialogs must be created on the main thread; off it, the same work is
            // posted there and runs after this method returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ToastUtil.showError(context, e.getMsg());
            } else {
                AndroidSchedulers.mainThread().scheduleDirect(() -> ToastUtil.showError(ctx, e.getMsg()));
            }
        }

        int errorCode = e.getCode();

        //token 失效
        if (errorCode == -999 || errorCode == 401) {

            if (context != null) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    new WeikeDialog.Builder(ctx)
                            .setTitle(R.string.cookies_fail)
                            .setPositiveText(R.string.goto_login)
                            .setPositiveListener((dialog, which) -> MainActivity.logout(ctx, true))
                            .setCancelable(false)
                            .show();
                } else {
                    AndroidSchedulers.mainThread().scheduleDirect(() ->
                            new WeikeDialog.Builder(ctx)
                                    .setTitle(R.string.cookies_fail)
                                    .setPositiveText(R.string.goto_login)
                                    .setPositiveListener((dialog, which) -> MainActivity.logout(ctx, true))
                                    .setCancelable(false)
                                    .show());
                }
            }
        }

        // onFailure comes after both UI steps so they still see the context, which
        // LoadingObserver's onFailure clears.
        onFailure(e);
    }

    protected void addDisposable(@NonNull Disposable disposable) {
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity) context).getCompositeSubscription().add(disposable);
        }
    }

    //以下是业务数据的处理

    protected void onResult(T t) {
        // Subclasses can override either onResult or onSuccess; overriding onResult bypasses
        // onSuccess.
        onSuccess(t);
    }

    /**
     * The result hook for subclasses that handle it under this name instead of onResult.
     */
    protected void onSuccess(T t) {
    }

    protected abstract void onFailure(ApiException e);


}
