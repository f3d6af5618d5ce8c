/*
 * Shows a note-writing panel inside an existing layout, hidden until show(targetId, message) makes
 * it visible, and posts the typed text for that target. A TextWatcher copies the EditText into
 * content, and the content setter keeps the save button and the character counter in step with it.
 * Saving sends the text through ApiService.postMedia with an empty media list on an IO thread; the
 * LoadingObserver callbacks switch between the progress bar and the button. Cancelling with
 * unsaved text opens a confirmation dialog, otherwise it disposes the pending request and reports
 * onResult(false).
 */
package com.calvonia.lecture.popup

import android.app.Activity
import android.support.v4.widget.ContentLoadingProgressBar
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.calvonia.AppCache
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.network.ApiService
import com.calvonia.network.HttpResult
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.util.PathStringHelper
import com.calvonia.util.hideSoftInputMethod
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class TakeDiscussPopup(private val context: Activity,
                       private val parentView: ViewGroup,
                       private val onSave: (() -> Unit)?,
                       private val onFailure: (() -> Unit)?,
                       private val onResult: ((Boolean) -> Unit)?) {

    /**
     * Stays -1 until show() stores the id that submit() sends with the note.
     */
    private var targetId: Int = -1

    /**
     * Assigned in onSubscribe so that handleCancel can dispose an in-flight request, which it does
     * only when content is blank.
     */
    private var disposable: Disposable? = null

    private var popupView: View? = null
    private var rootLayout: View? = null
    private var maskView: View? = null

    private var contentInput: EditText? = null
    private var countText: TextView? = null
    private var saveButton: TextView? = null

    private var measured: Boolean = false

    private var progressBar: ContentLoadingProgressBar? = null
    // Updates the save button state and the character counter on every change
    private var content: String = ""
        set(value) {
            field = value
            saveButton?.isEnabled = field.isNotBlank()
            // The counter shows raw length while the button checks for non-blank text, so "   "
            // reads "(3/200)" but leaves save disabled.
            countText?.text = "(${field.length}/200)"
        }

    /**
     * Built lazily on the first unsaved-text cancel; its positive button reports onResult(false)
     * without clearing the text.
     */
    private val confirmDialog: CustomDialog by lazy {
        CustomDialog.Builder(context)
                .setTitle("温馨提示")
                .setContent("心得还未保存，是否退出")
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog?, text: String?) {
                        onResult?.invoke(false)
                    }
                })
                .create()
    }

    init {
        // initView must run first because measureRoot needs the rootLayout that it assigns.
        initView()
        measureRoot()
    }

    private fun initView(): View {
        popupView = LayoutInflater.from(context).inflate(R.layout.popup_take_discuss, null)
        parentView.addView(popupView)

        popupView?.let { popView ->

            popView.visibility = View.GONE

            popView.findViewById<TextView>(R.id.cancel).setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    handleCancel()
                }
            })

            val input = popView.findViewById<EditText>(R.id.et_note_content)?.apply {
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        val newContent = s?.toString() ?: ""
                        content = newContent
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                    }
                })
            }

            contentInput = input

            maskView = popView.findViewById(R.id.view_mask)
            countText = popView.findViewById(R.id.tv_count)
            saveButton = popView.findViewById<TextView>(R.id.save).apply {
                // Starts disabled; the content setter enables it once the text is non-blank.
                isEnabled = false
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        submit()
                    }
                })
            }
            rootLayout = popView.findViewById(R.id.cl_root)
            // Swapped with the save button by showProgress and the two reset methods.
            progressBar = popView.findViewById(com.shifang.edu.R.id.cpb_loading)

            // Taps on the panel's own background cancel like the cancel button; children with
            // their own click listeners consume their taps.
            popView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    handleCancel()
                }
            })
        }

        return popupView!!
    }

    fun show(targetId: Int, message: String? = null) {
        this.targetId = targetId
        popupView?.visibility = View.VISIBLE

        // Only non-blank text replaces the input; otherwise any earlier text stays as it was.
        if (message != null && PathStringHelper.isNotBlank(message)) {
            contentInput?.setText(message)
        }

        // show keyboard
        contentInput?.postDelayed({ contentInput?.let {
            ClassroomHeaderHelper.showKeyboard(it)
        } }, 100)

    }

    fun measureRoot() {
        // Measures with UNSPECIFIED specs only while the layout reports height 0, giving a
        // measured size before any layout pass.
        if (!measured && rootLayout != null && rootLayout!!.height == 0) {
            rootLayout!!.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        }
    }

    fun hideKeyboard() {
        context.hideSoftInputMethod(contentInput)
    }

    /**
     * After a successful save the text is already cleared, so this takes the blank branch and
     * closes without the dialog.
     */
    fun handleCancel() {
        context.hideSoftInputMethod(contentInput)
        if (content.isNotBlank()) {
            showConfirmDialog()
        } else {
            if (disposable != null && !disposable!!.isDisposed) {
                disposable?.dispose()
            }
            onResult?.invoke(false)
        }
    }

    private fun submit() {
        // Whitespace-only text passes this check, but the save button stays disabled for it.
        if (content.isEmpty()) {
            ToastUtil.showError(context, "消息内容不能为空")
            return
        }

        // Starting from an empty list on the IO scheduler moves the postMedia call onto IO, and
        // the note is sent with no media attached.
        Observable.just(ArrayList<String>(0))
                .subscribeOn(Schedulers.io())
                .flatMap { list: ArrayList<String> -> ApiService.getInstance().postMedia(targetId, content, list) }
                .subscribe(object : LoadingObserver<HttpResult<Any>>(context, false) {
                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        disposable = d
                    }

                    // Shows the progress bar when LoadingObserver registers the subscription.
                    override fun addDisposable(d: Disposable) {
                        super.addDisposable(d)
                        showProgress()
                    }

                    override fun onCompleted() {
                        super.onCompleted()
                        // Brings the panel back to full opacity when the request completes.
                        popupView?.animate()?.alpha(1f)?.setDuration(150)?.start()
                    }

                    override fun onResult(t: HttpResult<Any>) {
                        if (t.isSuccess) {
                            // Clearing and closing run before resetSaveDisabled, so the button is
                            // left disabled and matches the now-empty content.
                            onSaveSuccess()
                            resetSaveDisabled()

                            MTA.trackSaveDiscussOk("full_manual")

                            // With no cached account the experience refresh is skipped; its result
                            // and any error are discarded.
                            val account = AppCache.getAccount() ?: return
                            ApiService.getInstance()
                                    .getLectureExperience(account.id)
                                    .subscribe({ }, { })
                        } else {
                            // On a server-side rejection the button is re-enabled so the user can
                            // retry with the same text.
                            onFailure?.invoke()
                            ToastUtil.showError(context, t.msg)
                            resetSaveEnabled()
                        }
                    }

                    // Transport failures re-enable save and show the message but do not invoke the
                    // onFailure callback.
                    override fun onFailure(ex: ApiException) {
                        resetSaveEnabled()
                        ToastUtil.showError(context, ex.message.toString())
                    }
                })
    }

    /**
     * Differs from resetSaveEnabled only in leaving the button disabled.
     */
    private fun resetSaveDisabled() {
        saveButton?.isEnabled = false
        saveButton?.visibility = View.VISIBLE
        progressBar?.visibility = View.INVISIBLE
        rootLayout?.isEnabled = true
    }

    private fun resetSaveEnabled() {
        saveButton?.isEnabled = true
        saveButton?.visibility = View.VISIBLE
        progressBar?.visibility = View.INVISIBLE
        rootLayout?.isEnabled = true
    }

    private fun showProgress() {
        saveButton?.isEnabled = false
        progressBar?.visibility = View.VISIBLE
        saveButton?.visibility = View.INVISIBLE
        // Disabling the root while the request is running is undone by either reset method.
        rootLayout?.isEnabled = false
    }

    private fun onSaveSuccess() {
        MTA.trackEvent("ev_save_discuss_ok")
        onSave?.invoke()
        ToastUtil.showSuccess(context, "心得保存成功")
        // Must precede handleCancel so that the cleared text makes it close directly.
        clearContent()
        handleCancel()
    }


    private fun clearContent() {
        // The cast selects the CharSequence overload; the watcher then sets content to "" at once,
        // which disables save and resets the counter to "(0/200)".
        contentInput?.setText(null as CharSequence?)
    }

    private fun showConfirmDialog() {
        confirmDialog.show()
    }

    companion object {

    }

}
