/*
 * Collects a feedback message, one or more screenshots and a phone number, then compresses the
 * screenshots and submits everything in one request. Text watchers and the image adapter's
 * callbacks call updateSubmitState, which enables the submit button only once all three inputs are
 * present. A click then runs validateInput before compressImages. Compression results are gathered
 * and passed to uploadFeedBack, whose observer switches one shared CustomDialog from its uploading
 * state to success or failure. The dialog's views, the request disposable and compressGeneration
 * are activity state shared across these steps, so showUploadingDialog has to run before the
 * result views can change anything.
 */
package com.calvonia.feedback.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.transition.Fade
import android.transition.Slide
import android.transition.TransitionSet
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.TextView

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.decoration.GridSpacingItemDecoration
import com.calvonia.feedback.adapter.OnImageCountListener
import com.calvonia.feedback.adapter.UploadImagesAdapter
import com.calvonia.feedback.model.FeedBackModel
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.LoadingObserver
import com.calvonia.widget.SpacedPhoneTextWatcher
import com.util.StatusBarUtil
import com.util.display.ScreenUtil
import com.util.log.LogUtil
import com.util.string.PriceFormatter
import com.util.string.SpanStringUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType

import io.reactivex.disposables.Disposable

import java.io.File

import kotlinx.android.synthetic.main.feed_back_activity.*

import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener

/**
 * Also acts as the image adapter's child-click listener, which handles deleting a screenshot and
 * opening the picker from an empty slot.
 */
@SuppressLint("SetTextI18n")
class FeedBackActivity : BaseActivity(), BaseQuickAdapter.OnItemChildClickListener {

    /**
     * Created in setupViews, so nothing may read it before onCreate has run.
     */
    private lateinit var imageAdapter: UploadImagesAdapter
    /**
     * Read from the launching intent and sent unchanged as the link parameter; it is null if the
     * extra is missing.
     */
    private var lectureLink: String? = null
    /**
     * Set by the dialog's custom-view callback when the dialog is first built, as is
     * dialogUploadingAnim. Both stay null until then, and the result views skip null views
     * silently.
     */
    private var tvDialogTips: TextView? = null
    private var tvDialogNegativeButton: TextView? = null
    /**
     * Captured from the dialog after each show in showUploadingDialog, together with the negative
     * button.
     */
    private var tvDialogButton: TextView? = null
    private var dialogUploadingAnim: LottieAnimationView? = null
    private var progressDialog: CustomDialog? = null
    /**
     * The subscription of the latest submit request, kept so that cancel and the result buttons
     * can dispose it.
     */
    private var disposable: Disposable? = null
    /**
     * Raised by each compressImages call and by cancel. A compression callback whose captured
     * value no longer matches returns early, so a cancelled or superseded run never opens the
     * dialog or uploads. For example, a run started at 1 is ignored once cancel raises the counter
     * to 2.
     */
    private var compressGeneration = 0

    companion object {
        /**
         * On API 21 and up the context is cast to Activity for the scene transition, so callers
         * there must pass an Activity or the cast throws.
         */
        fun start(context: Context, lectureLink: String) {
            val intent = Intent(context, FeedBackActivity::class.java)
            // onCreate reads the link back under the same key.
            intent.putExtra("KEY_LECTURE_LINK", lectureLink)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { // 使用场景切换动画跳转
                context.startActivity(intent,
                        ActivityOptions.makeSceneTransitionAnimation(context as Activity).toBundle())
            } else {
                context.startActivity(intent)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Window features must be requested before any content is set, so this step precedes
            // setContentView.
            window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)
            val slide = TransitionSet()
            slide.addTransition(Slide(Gravity.BOTTOM))
            slide.addTransition(Fade())
            window.enterTransition = slide
        }
        setContentView(R.layout.feed_back_activity)

        StatusBarUtil.setTranslucentStatus(this)
        lectureLink = intent.getStringExtra("KEY_LECTURE_LINK")
        setupToolbar()
        setupViews()
    }

    private fun setupToolbar() {
        val config = ToolbarConfig()
        config.showBack = true
        config.title = "意见反馈"
        setToolBar(R.id.toolbar, config)
    }

    private fun setupViews() {
        // Each override calls the base watcher first so its own handling still runs before the
        // visibility and submit checks.
        et_phone.addTextChangedListener(object : SpacedPhoneTextWatcher(this, et_phone) {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                if (s == null || s.isEmpty()) {
                    btn_clean_phone.visibility = View.INVISIBLE
                } else {
                    btn_clean_phone.visibility = View.VISIBLE
                }
            }

            // This runs after the text change is complete, so the submit state sees the final
            // value.
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                updateSubmitState()
            }
        })

        // Clearing the text fires the watcher above, which hides this button and disables submit.
        btn_clean_phone.setOnClickListener {
            et_phone.setText(null)
            et_phone.isFocusable = true
        }
        // 为提交按钮设置点击事件
        btn_post.setOnClickListener {
            if (validateInput()) { // 表单是否填写正确
                compressImages() // 压缩图片
                // Disabled right away so a second tap cannot start another run. It comes back on
                // when the request succeeds or fails, or when cancel calls updateSubmitState with
                // the form still filled.
                btn_post.isEnabled = false
            }

        }

        btn_clean_all.setOnClickListener {
            et_feed_back.setText(null)
            et_feed_back.isFocusable = true
        }

        et_feed_back.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateSubmitState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // Keeps a counter against a 200-character limit. At 200 or more, the counter text goes
            // through SpanStringUtil.highlight with the length string and a highlight color.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                btn_clean_all.visibility = View.VISIBLE
                if (s == null || s.isEmpty()) {
                    btn_clean_all.visibility = View.INVISIBLE
                    tv_words_count.text = "0/200"
                } else {
                    val word = "${s.length}/200"
                    btn_clean_all.visibility = View.VISIBLE
                    if (s.length >= 200) {
                        tv_words_count.text = SpanStringUtil.highlight(
                                this@FeedBackActivity, word, s.length.toString(),
                                R.color.weike_tab_layout_indicator_color)
                    } else {
                        tv_words_count.text = word
                    }
                }
            }

        })
        imageAdapter = UploadImagesAdapter()
        imageAdapter.setOnItemChildClickListener(this)
        // Shows the image count against the adapter's limit, for example "3/6" when six may be
        // chosen. The text color changes once the count reaches the limit.
        imageAdapter.setImageCountListener(object : OnImageCountListener {
            override fun onImageCountChanged(count: Int) {
                if (count < imageAdapter.maxSelectable) {
                    tv_upload_counts.setTextColor(
                            ContextCompat.getColor(
                                    this@FeedBackActivity, R.color.weike_text_second))
                } else {
                    tv_upload_counts.setTextColor(
                            ContextCompat.getColor(
                                    this@FeedBackActivity, R.color.weike_third_color))
                }
                tv_upload_counts.text = "$count/${imageAdapter.maxSelectable}"
            }
        })
        // Three columns, with 10dp spacing from the decoration and no edge spacing flag.
        recyclerview.layoutManager = GridLayoutManager(this@FeedBackActivity, 3)
        recyclerview.addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(3, ScreenUtil.dp2px(10f), false))
        recyclerview.adapter = imageAdapter
    }


    /**
     * Reacts only to clicks that come from an UploadImagesAdapter with a non-null view.
     */
    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        if (adapter is UploadImagesAdapter && view != null) {
            when (view.id) {
                R.id.view_del -> {
                    // After a removal, submit may need to switch off if no screenshot is left.
                    imageAdapter.removeImage(position)
                    updateSubmitState()
                }

                R.id.iv_image -> {
                    val data = adapter.data[position]
                    // Only an empty slot opens the picker; tapping a filled image does nothing
                    // here.
                    if (data.isEmpty) {
                        // Remaining capacity is the adapter limit minus the filled slots. With a
                        // limit of 6 and two images chosen, 4 more may be picked.
                        var maxSelectable = imageAdapter.maxSelectable
                        for (imageModel in adapter.data) {
                            if (!imageModel.isEmpty) {
                                maxSelectable--
                            }
                        }
                        // The picked paths come back through onActivityResult, which matches
                        // request code 17.
                        Matisse.from(this@FeedBackActivity) // 选择 jpg, png, bmp 格式的图片
                                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP), false)
                                .a(false)
                                .b(maxSelectable) // 最大选择数量
                                .addFilter(com.zhihu.matisse.filter.c(
                                        50,
                                        50,
                                        8 * 1024 * 1024)
                                )
                                .addFilter(com.zhihu.matisse.filter.d(
                                        50,
                                        50,
                                        8 * 1024 * 1024)
                                )
                                .addFilter(com.zhihu.matisse.filter.a(
                                        50,
                                        50,
                                        8 * 1024 * 1024)
                                )
                                .d(resources.getDimensionPixelSize(
                                        R.dimen.grid_expected_size)) // 图片展示调整
                                .c(1)
                                .a(R.style.Matisse_CalvoNia)
                                .thumbnailScale(0.85f) // 缩略图的比例
                                .imageEngine(com.zhihu.matisse.a.a.a()) // 使用的图片加载引擎
                                .e(17) // 设置作为标示的请求码
                    }
                }
            }

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker returns nothing to add, so the adapter is left unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        if (data == null) {
            ToastUtil.showWarning(this, getString(R.string.data_is_empty))
        }
        when (requestCode) {
            17 -> {
                // The chosen paths go to the adapter, and the submit state is then recomputed
                // because a screenshot may now be present.
                val pathList = Matisse.obtainPathResult(data)
                imageAdapter.addImagePaths(pathList)
                updateSubmitState()
            }
        }
    }

    /**
     * Compresses the file of every filled slot with Luban and uploads once all results are in.
     * With no images, it uploads straight away with no pictures.
     */
    private fun compressImages() {
        val fileList = mutableListOf<File>()
        // Empty slots are placeholders without a file, so they are skipped.
        for (imageModel in imageAdapter.data) {
            if (imageModel.isEmpty) continue
            fileList.add(File(imageModel.imageUri))
        }

        // compressed and failed count the results so far, and the upload starts when their sum
        // reaches fileList.size. With three files, two successes and one error, the error callback
        // sees 2 + 1 = 3 and uploads the two compressed files.
        val compressed = mutableListOf<File>()
        var failed = 0
        // Captured by the listener below so its callbacks can tell whether this run is still
        // current.
        val generation = ++compressGeneration

        if (fileList.size > 0) {
            Luban.with(this)
                    .load(fileList)
                    .setCompressListener(object : OnCompressListener {

                        override fun onStart() {
                            if (generation != compressGeneration) return
                            // The dialog opens only while nothing has been compressed yet, so
                            // later starts in the same run do not reopen it.
                            if (compressed.size == 0) {
                                showUploadingDialog()
                            }
                        }

                        override fun onSuccess(file: File?) {
                            if (generation != compressGeneration) return
                            if (file == null) return
                            compressed.add(file)
                            // Upload starts once, when every loaded file has come back.
                            // A null result is skipped and not counted.
                            if (compressed.size + failed == fileList.size) {
                                uploadFeedBack(compressed)
                            }
                        }

                        override fun onError(e: Throwable?) {
                            if (generation != compressGeneration) return
                            // An error before the last result is only logged, and the run waits
                            // for the remaining files.
                            failed++
                            if (compressed.size + failed < fileList.size) {
                                LogUtil.wtf("FeekBack", e?.message.toString())
                                return
                            }
                            // Once every file has come back, the compressed ones are uploaded.
                            // With none compressed, the failure dialog shows instead.
                            if (compressed.size > 0) {
                                uploadFeedBack(compressed)
                                LogUtil.wtf("FeekBack", e?.message.toString())
                            } else
                                showUploadFailure(e?.message.toString())
                        }

                    }).launch()
        } else {
            // Reached when no image is chosen. validateInput blocks this on a normal click, but
            // the dialog still opens before the upload.
            showUploadingDialog()
            uploadFeedBack(null)
        }
    }

    /**
     * Builds the request from the form fields as they are at upload time, not at the click, since
     * compression runs in between.
     */
    private fun uploadFeedBack(compressed: List<File>?) {
        hideKeyboard()
        val params = ApiService.FeedbackParams()
        params.setReason(et_feed_back.text.toString())
        params.setPictures(compressed)
        params.setLink(lectureLink)
        // All whitespace is removed, so spaced input such as "131 2345 6789" is sent as
        // "13123456789".
        val phone = (et_phone.text?.toString()?.trim() ?: "").replace(Regex("\\s"), "")
        params.setMobile(phone)
        // Success and failure both turn the submit button back on and switch the shared dialog to
        // a result state.
        ApiService.getInstance().submitFeedback(params)
                .subscribe(object : LoadingObserver<FeedBackModel>(this, false, false) {
                    // Keeping the disposable lets cancel and the result buttons stop this request.
                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        disposable = d
                    }

                    override fun onSuccess(t: FeedBackModel) {
                        showUploadSuccess()
                        btn_post.isEnabled = true
                    }

                    override fun onFailure(e: ApiException?) {
                        super.onFailure(e)
                        showUploadFailure(e?.msg)
                        btn_post.isEnabled = true
                    }

                })
    }

    /**
     * Builds the dialog on the first call and reuses it afterwards; its negative button acts as
     * cancel.
     */
    private fun showUploadingDialog() {
        // On this first call, the custom-view callback fills dialogUploadingAnim and tvDialogTips.
        if (progressDialog == null) {
            progressDialog = CustomDialog.Builder(this)
                    .setType(CustomDialog.Builder.DIALOG_TYPE_CUSTOM).setCustomView(
                            R.layout.feedback_uploading_layout,
                            object : CustomDialog.CustomViewCallback {
                                override fun onCustomView(dialog: CustomDialog, view: View) {
                                    dialogUploadingAnim = view.findViewById(R.id.anime_upload)
                                    tvDialogTips = view.findViewById(R.id.upload_ppt_tip)
                                }
                            }).setTitle("提示").setCancelableAndOutside(false).setNegativeText("取消")
                    .setNegativeListener(object : CustomDialog.ButtonClickListener {

                        override fun onClick(dialog: CustomDialog, which: String?) {
                            // Cancel abandons any pending compression and disposes the pending
                            // request. updateSubmitState then re-enables submit if the form is
                            // still filled.
                            compressGeneration++
                            disposable?.dispose()
                            updateSubmitState()
                            dialog.dismiss()
                        }
                    }).create()
        } else {
            // A reused dialog may still show the success or failure state, so the negative button,
            // button, text and looping animation are reset here.
            tvDialogNegativeButton?.visibility = View.VISIBLE
            tvDialogButton?.visibility = View.GONE
            tvDialogTips?.text = "正在提交反馈，请耐心稍等一会"
            dialogUploadingAnim?.also {
                it.setAnimation("anim_feed_back_upload.json")
                it.setSpeed(1f)
                it.repeatCount = LottieDrawable.INFINITE
                it.playAnimation()
            }
        }
        progressDialog?.show()
        // Starts the animation if it is not already running, as on the first show, where the else
        // branch above was skipped.
        if (dialogUploadingAnim?.isAnimating == false) dialogUploadingAnim?.playAnimation()
        // These are read after show() and kept for later calls. The else branch above and the
        // success and failure views depend on them being set by an earlier call.
        tvDialogButton = progressDialog!!.positiveButton
        tvDialogNegativeButton = progressDialog!!.negativeButton
    }

    /**
     * Switches the shared dialog to its success state. The cancel button is hidden, and a single
     * positive button finishes the activity.
     */
    private fun showUploadSuccess() {
        tvDialogNegativeButton?.visibility = View.GONE
        tvDialogButton?.run {
            visibility = View.VISIBLE
            setBackgroundResource(R.drawable.weike_dialog_btn_one_positive_selector)
        }
        tvDialogTips?.text = "提交成功！我们将会尽快处理您的反馈，感谢！"
        // If showUploadingDialog never captured the button, only the tip text changes, and no
        // animation or button is set up.
        val button = tvDialogButton
        if (button != null) {
            button.visibility = View.VISIBLE
            button.text = "好的"
            dialogUploadingAnim?.also {
                it.setAnimation("anim_feed_back_upload_success.json")
                it.setSpeed(1.5f)
                it.repeatCount = 0
                it.playAnimation()
            }
            // Closes the dialog, disposes the finished request and leaves the screen.
            button.setOnClickListener {
                progressDialog?.dismiss()
                disposable?.dispose()
                finish()
            }
        }
    }

    /**
     * Switches the dialog to its failure state. The cancel button is hidden, and the
     * retry-labelled button only closes the dialog, so the form stays as it was for another
     * submit.
     */
    private fun showUploadFailure(msg: String?) {
        tvDialogNegativeButton?.visibility = View.GONE
        tvDialogTips?.text = "提交失败：$msg"
        val button = tvDialogButton
        if (button != null) {
            dialogUploadingAnim?.also {
                it.setAnimation("anim_feed_back_upload_failed.json")
                it.setSpeed(1f)
                // The failure animation repeats a few times instead of looping forever like the
                // uploading one.
                it.repeatCount = 3
                it.playAnimation()
            }
            button.visibility = View.VISIBLE
            button.text = "请重试"
            // Dismisses the dialog without finishing the activity.
            button.setOnClickListener {
                progressDialog?.dismiss()
                disposable?.dispose()
            }
        }
        LogUtil.wtf("FeedBack", msg)
    }


    /**
     * 验证输入的信息是否符合要求
     *
     * @return true - 信息正确
     * false - 信息不正确
     */
    private fun validateInput(): Boolean {
        // The checks run in order: text, then at least one screenshot, then a phone number that
        // passes PriceFormatter.isPhoneNumber. The first failing check shows a tip for 1500 ms,
        // moves focus and returns false.
        if (et_feed_back.text.isNullOrEmpty()) {
            showTipMessage(TipPopupWindow.Tip.WARNING, "请输入反馈信息", 1500)
            et_feed_back.requestFocus()
            return false
        } else {
            // An adapter that is not an UploadImagesAdapter, or that has null data, counts as
            // having no screenshots.
            val adapter = recyclerview.adapter
            with(adapter) {
                if (this is UploadImagesAdapter && data != null) {
                    var hasImage = false
                    for (imageModel in data) {
                        if (!imageModel.isEmpty) {
                            hasImage = true
                            break
                        }
                    }
                    if (!hasImage) {
                        showTipMessage(TipPopupWindow.Tip.WARNING, "请上传截图, 方便客服了解情况", 1500)
                        recyclerview.requestFocus()
                        return false
                    }
                } else {
                    showTipMessage(TipPopupWindow.Tip.WARNING, "请上传截图, 方便客服了解情况", 1500)
                    recyclerview.requestFocus()
                    return false
                }
            }
        }

        if (et_phone.text.isNullOrEmpty()) {
            showTipMessage(TipPopupWindow.Tip.WARNING, "请输入手机号以便联系您", 1500)
            // Scrolls so that the phone field is in view before it takes focus.
            nsv_container.scrollTo(0, et_phone.bottom)
            et_phone.requestFocus()
            return false
        } else {
            // Whitespace is removed first, matching the number that uploadFeedBack sends.
            val phone = (et_phone.text?.toString()?.trim() ?: "").replace(Regex("\\s"), "")
            if (!PriceFormatter.isPhoneNumber(phone)) {
                showTipMessage(TipPopupWindow.Tip.WARNING, "请输入合法的手机号", 1500)
                nsv_container.scrollTo(0, et_phone.bottom)
                et_phone.requestFocus()
                return false
            }
        }

        return true
    }

    /**
     * 联动填写的信息，更新提交按钮的状态
     */
    private fun updateSubmitState() {
        // Starts disabled and enables only if every check below passes: text present, at least one
        // filled slot and a non-empty phone field. The phone format is checked later, by
        // validateInput on click.
        btn_post.isEnabled = false
        if (et_feed_back.text.isNullOrEmpty()) {
            return
        } else {
            val adapter = recyclerview.adapter
            with(adapter) {
                if (this is UploadImagesAdapter && data != null) {
                    var hasImage = false
                    for (imageModel in data) {
                        if (!imageModel.isEmpty) {
                            hasImage = true
                            break
                        }
                    }
                    if (!hasImage) return
                } else return
            }
        }
        if (et_phone.text.isNullOrEmpty()) return
        btn_post.isEnabled = true

    }

    /**
     * Returns false to the base activity's media-control query for this screen.
     */
    override fun needShowMediaControl(): Boolean = false


}
