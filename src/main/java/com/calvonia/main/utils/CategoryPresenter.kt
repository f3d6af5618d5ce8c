/*
 * Fetches first-level categories and reports the outcome to the IView as an android Message.
 * Success sends what 1 with the category list, and failure sends what 0 with the error text. The
 * request goes through the app's host-retry transformer and is subscribed with a
 * ToastDialogObserver bound to the view's activity.
 */
package com.calvonia.main.utils

import android.os.Message

import com.calvonia.base.IView
import com.calvonia.base.activity.BaseActivity
import com.calvonia.main.model.FirstCategoryModel
import com.calvonia.network.ApiService
import com.calvonia.network.AppConfigLoader
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver

import java.util.HashMap

class CategoryPresenter(private val view: IView) {

    fun requestCategories() {
        val queryMap = HashMap<String, Any>()
        queryMap["version"] = "b"
        ApiService.getInstance()
            .getFirstCategory(queryMap)
            .compose(AppConfigLoader.ConfigLoader.AppHostRetryTransformer())
            .subscribe(object : ToastDialogObserver<FirstCategoryModel>(getContext(), false) {
                override fun onResult(model: FirstCategoryModel) {
                    view.updateView(createMessage(1, model.category))
                }

                override fun onFailure(ex: ApiException) {
                    view.updateView(createMessage(0, ex.msg))
                }
            })
    }

    /**
     * The observer needs the view's BaseActivity, taken from IView.mContext.
     */
    fun getContext(): BaseActivity {
        return view.mContext
    }

    /**
     * Message.obtain takes a Message from the shared pool; updateView receives it with the code in
     * what and the payload in obj.
     */
    fun createMessage(what: Int, info: Any): Message {
        val message = Message.obtain()
        message.what = what
        message.obj = info
        return message
    }

    companion object

}
