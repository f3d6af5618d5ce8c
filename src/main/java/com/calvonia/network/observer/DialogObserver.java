/*
 * RxJava observer base that routes each stream event to subclass hooks: the subscription is
 * registered with the hosting activity, each item goes to onResult, completion goes to
 * onCompleted, and every error is turned into an ApiException before onFailure runs. Error codes
 * -999 and 401 also raise a login dialog first; no error message is shown to the user.
 */
package com.calvonia.network.observer;

import android.content.Context;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.main.activity.MainActivity;
import com.calvonia.network.exception.ApiException;
import com.calvonia.network.exception.CustomApiException;
import com.widget.dialog.WeikeDialog;

import io.reactivex.Observer;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;

/**
 * 描述：根据回话状态来 跳转登录
 */
public abstract class DialogObserver<T> implements Observer<T> {

    public Context context;
    public boolean showDialog = true;

    public DialogObserver(Context context, boolean showDialog) {
        this.context = context;
        this.showDialog = showDialog;
    }

    public DialogObserver(Context context) {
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
            // Errors that are not ApiException are wrapped with code 123, which is neither token
            // code, so they reach onFailure without the login dialog.
            handleError(new CustomApiException(throwable, 123));
        }
    }

    private void handleError(ApiException e) {
        e.printStackTrace();

        int errorCode = e.getCode();


        //token 失效
        if (errorCode == -999 || errorCode == 401) {

            // With no context the dialog is skipped but onFailure still runs; the dialog cannot be
            // cancelled and its button logs the user out.
            if (context != null) {
                new WeikeDialog.Builder(context)
                        .setTitle(R.string.cookies_fail)
                        .setPositiveText(R.string.goto_login)
                        .setPositiveListener((dialog, which) -> MainActivity.logout(context, true))
                        .setCancelable(false)
                        .show();
            }
        }

        onFailure(e);
    }

    //以下是业务数据的处理

    protected void addDisposable(@NonNull Disposable disposable) {
        // Only a BaseActivity context gets the disposable added to its composite; any other
        // context leaves the subscription untracked here.
        if (context != null && context instanceof BaseActivity) {
            ((BaseActivity) context).getCompositeSubscription().add(disposable);
        }
    }

    protected abstract void onResult(@NonNull T t);

    protected abstract void onFailure(ApiException e);
}
