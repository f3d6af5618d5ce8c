/*
 * Builds a bottom note-taking panel inside a host ViewGroup, where the user types text, attaches
 * up to three images, and saves the note against a position. The constructor inflates and wires
 * the layout once and leaves it hidden. show fills in the text, images and hint, then a posted
 * showPanel slides the card up. requestDismiss, or a successful save, slides it back down through
 * hidePanel. The flags shown and inputFocused, together with from and position, carry state
 * between these steps. Saving chains the file upload into the note API call and swaps the save
 * button for a loading bar in the meantime.
 */
package com.calvonia.main.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.support.v4.widget.ContentLoadingProgressBar
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.calvonia.AppCache
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.decoration.GridSpacingItemDecoration
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.feedback.adapter.UploadImagesAdapter
import com.calvonia.media.activity.PictureViewPagerActivity
import com.calvonia.network.ApiService
import com.calvonia.network.HttpResult
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.DialogObserver
import com.calvonia.record.utils.HideUtil
import com.calvonia.util.PathStringHelper
import com.calvonia.util.setVisibleOrGone
import com.calvonia.util.toPixels
import com.calvonia.utils.UploadKit
import com.calvonia.utils.upload.ImageCompressInterceptor
import com.calvonia.utils.upload.UploadStreamData
import com.util.display.ScreenUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function

/**
 * The host supplies these callbacks. onSaved runs after a successful save and onFailed when the
 * server rejects it. visibilityProvider is sampled as the panel opens. onResult receives that
 * sampled flag, the source tag, and whether the close followed a save. onFocusChanged receives a
 * focus flag plus the sampled flag.
 */
class ActivityPanel(private val context: Activity,
                    private val parentView: ViewGroup,
                    private val onSaved: (() -> Unit)? = {},
                    private val onFailed: (() -> Unit)? = {},
                    private val visibilityProvider: (() -> Boolean)? = { false },
                    private val onResult: ((Boolean, String, Boolean) -> Unit)? = null,
                    private val onFocusChanged: ((Boolean, Boolean) -> Unit)? = null)
    : BaseQuickAdapter.OnItemChildClickListener {

    companion object


    // Mirrors the edit text through updateContent. Blank text disables Save and, if no images are
    // picked either, lets requestDismiss close without asking.
    private var content = ""
    // Stays -1 until show supplies a value; it is sent as the first argument of saveNote.
    private var position = -1

    private var rootView: View? = null
    private var etContent: EditText? = null
    private var clRoot: View? = null
    private var viewMask: View? = null
    private var tvCancel: TextView? = null

    private var tvCount: TextView? = null
    private var loadingBar: ContentLoadingProgressBar? = null
    private var btnSave: TextView? = null
    private var recyclerView: RecyclerView? = null

    // Holds the latest upload or save subscription so that a direct dismissal can cancel it.
    private var disposable: Disposable? = null
    // Sampled from visibilityProvider when the open animation starts, then passed back through
    // onResult and onFocusChanged.
    private var inputFocused = false
    // Becomes true at the start of the open animation and false at the start of the close, so a
    // repeated show or hide in the same state is ignored.
    private var shown = false
    private lateinit var from: String

    // Counts down on the "later" button and dismisses the panel when it runs out
    private val countDownTimer: CountDownTimer by lazy {
        // Runs 5900 ms with 1000 ms ticks. The first tick shows 5s and the label counts down to
        // 1s; the zero-second tick is skipped, so the label never reads 0s before onFinish.
        object : CountDownTimer(5900, 1000) {

            private var ticking: Boolean = false

            override fun onFinish() {
                // Goes through requestDismiss, so typed text or picked images bring up the exit
                // confirmation instead of closing the panel.
                requestDismiss(false)
                ticking = false
            }

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                val sec: Long = millisUntilFinished / 1000
                if (sec != 0L) {
                    tvCancel?.text = "稍后再记(${sec}s)"
                }
                ticking = true
            }
        }
    }
    private val imageAdapter: UploadImagesAdapter by lazy {
        // Taps on images and delete buttons in the grid are routed back to onItemChildClick.
        UploadImagesAdapter(imagesMaxSelectable = 3).apply { setOnItemChildClickListener(this@ActivityPanel) }
    }

    private val cancelDialog: CustomDialog by lazy {
        CustomDialog.Builder(context)
                .setTitle("温馨提示")
                .setContent("心得还未保存，是否退出")
                .setNegativeText(R.string.cancel)
                .setPositiveText(R.string.ok)
                .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                .setPositiveListener(object : CustomDialog.ButtonClickListener {
                    override fun onClick(dialog: CustomDialog?, text: String?) {
                        // Confirming closes with saved=false and does not clear the text or
                        // images, so they remain for the next show.
                        hidePanel(false)
                    }

                })
                .create()
    }

    init {
        // Inflation runs once in the constructor, so the hidden panel already sits in parentView
        // before any show call.
        this.initView()
    }

    fun isShown(): Boolean {
        return shown
    }

    private fun initView(): View {

        val inflater: LayoutInflater = LayoutInflater.from(context)
        rootView = inflater.inflate(R.layout.dialog_take_discuss_bottom_case,
                null).apply {
            // The parent must be visible for the panel to appear. The panel itself stays GONE
            // until show.
            if (parentView.visibility != View.VISIBLE)
                parentView.visibility = View.VISIBLE
            parentView.addView(this)
            val lp: ViewGroup.LayoutParams = this.layoutParams
                    ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The panel covers the whole parent.
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            if (lp is RelativeLayout.LayoutParams) {
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
            this.layoutParams = lp
            this.visibility = View.GONE
            this.findViewById<TextView>(R.id.cancel).setOnClickListener { requestDismiss(false) }
            this.findViewById<View>(R.id.view_indicator).setOnClickListener { requestDismiss(false) }
            this.findViewById<EditText>(R.id.et_note_content)?.apply {
                setOnFocusChangeListener { _, focused ->
                    onFocusChanged?.invoke(focused,
                            inputFocused)
                    if (focused) {
                        // Starting to type stops the auto-dismiss countdown and hides its button
                        // for the rest of this opening.
                        countDownTimer.cancel()
                        tvCancel?.visibility = View.GONE
                    }
                }
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Every edit refreshes content, the character counter and whether Save is
                        // enabled.
                        updateContent(s?.toString() ?: "")
                    }

                    override fun beforeTextChanged(s: CharSequence?,
                                                   start: Int,
                                                   count: Int,
                                                   after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?,
                                               start: Int,
                                               before: Int,
                                               count: Int) {
                    }
                })
            }.run { etContent = this }
            viewMask = this.findViewById<View>(R.id.view_mask)
            tvCount = this.findViewById<TextView>(R.id.tv_count)
            this.findViewById<TextView>(R.id.tv_cancel)?.apply {
                visibility = View.GONE
                setOnClickListener { view ->
                    if (view.visibility == View.VISIBLE) {
                        countDownTimer.cancel()
                    }
                    tvCancel?.visibility = View.GONE
                    requestDismiss(false)
                }
            }.run { tvCancel = this }
            this.findViewById<TextView>(R.id.save).apply {
                isEnabled = false
                // Save starts the image upload, which then feeds the note save.
                setOnClickListener { uploadImages(imageAdapter.imagePaths) }
            }.run { btnSave = this }

            clRoot = this.findViewById<View>(R.id.cl_root)?.apply {
                val params = layoutParams as ConstraintLayout.LayoutParams
                // The card height is half the screen minus toPixels(15). showPanel relies on this
                // value when the card has not been laid out yet.
                params.height = ScreenUtil.screenHeight / 2 - toPixels(15)
                layoutParams = params

                setOnClickListener {
                    // Tapping empty space on the card raises the keyboard for the text field.
                    etContent?.let { ClassroomHeaderHelper.showKeyboard(it) }
                }
            }

            this.findViewById<RecyclerView>(R.id.rv_take_discuss)?.apply {
                // Three columns, one per selectable image slot.
                layoutManager = GridLayoutManager(context, 3)
                addItemDecoration(GridSpacingItemDecoration.createWithEdgeFlag(3,
                        ScreenUtil.dp2px(10f),
                        false))
                adapter = imageAdapter
                itemAnimator = null
            }.run { recyclerView = this }

            loadingBar = this.findViewById(com.shifang.edu.R.id.cpb_loading)

            // Taps on the dim backdrop outside the card ask to dismiss; the card's own click
            // listener takes taps inside it.
            setOnClickListener { requestDismiss(false) }
        }
        return rootView!!
    }

    private fun updateContent(content: String) {
        this.content = content
        // Whitespace-only text keeps Save disabled, but the counter still counts it, so two spaces
        // show (2/200).
        btnSave?.isEnabled = content.isNotBlank()
        tvCount?.text = "(${this.content.length}/200)"
    }

    fun show(position: Int,
              content: String? = null,
              imageUrl: String? = null,
              from: String) {
        this.from = from
        this.position = position
        rootView?.visibility = View.VISIBLE
        // Only non-blank text replaces the field, so a null or blank argument keeps any draft left
        // from an earlier opening.
        if (content != null && PathStringHelper.isNotBlank(content)) {
            etContent?.setText(content)
        }
        imageUrl?.apply {
            val imageList = ArrayList<String>()
            imageList.add(imageUrl)
            // The single URL goes through setImages, which also reports focus false to the host.
            setImages(imageList)
        }
        // Posted so the now-visible card can be laid out first; showPanel falls back to measuring
        // if its height is still 0.
        rootView?.post { this@ActivityPanel.showPanel() }
        // The prompt text in the field depends on which source opened the panel.
        if (from == "like_discuss") {
            etContent?.hint = "点赞了这么多好内容，不如记下你的学习心得吧"
        } else {
            etContent?.hint = "好记性不如烂笔头，及时记录知识要点和你的学习心得"
        }
        MTA.trackShowDiscuss(from)
    }

    private fun showPanel() {
        if (shown || clRoot == null) return
        if (clRoot!!.height == 0) {
            // Measuring with the exact layout-param height makes measuredHeight equal the height
            // set in initView.
            clRoot!!.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(clRoot!!.layoutParams.height, View.MeasureSpec.EXACTLY)
            )
        }
        clRoot?.apply {
            val visibleHeight: Int = ScreenUtil.getVisibleHeight(clRoot!!.context)
            val panelHeight: Int = if (clRoot!!.height == 0) clRoot!!.measuredHeight else clRoot!!.height
            // Slides the card so its bottom meets the bottom of the visible area. For example,
            // with a visible height of 1800 and an 885-pixel card, y becomes 915.
            animate().y((visibleHeight - panelHeight).toFloat())
                    .setDuration(200)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .apply {
                        withStartAction {
                            // Sampled when the animation actually starts, not when show was
                            // called.
                            inputFocused = visibilityProvider?.invoke() ?: false
                            shown = true
                            viewMask?.animate()?.apply {
                                // The backdrop mask animates to full opacity over 400 ms.
                                alpha(0.7f).run {
                                    alpha(1f)
                                    setDuration(400)
                                    start()
                                }
                            }
                            // Only these three sources get the auto-dismiss countdown. Any other
                            // source hides the button and stops a countdown left running from
                            // before.
                            if (from == "video_end" || from == "audio_half_progress" || from == "like_discuss") {
                                tvCancel?.setVisibleOrGone(true)
                                countDownTimer.start()
                            } else {
                                tvCancel?.setVisibleOrGone(false)
                                countDownTimer.cancel()
                            }
                        }
                        start()
                    }
        }
    }

    fun requestDismiss(saved: Boolean = false) {
        // The second check is true when imagePaths is null or empty. Together with blank text,
        // nothing would be lost, so the panel closes directly and any running upload or save is
        // disposed.
        if (content.isBlank() && imageAdapter.imagePaths?.isEmpty() != false) {
            hidePanel(saved)
            if (disposable?.isDisposed == false) {
                disposable?.dispose()
            }
            return
        }
        // If anything is typed or picked, the confirmation dialog decides instead; its positive
        // button closes without saving.
        showCancelDialog()
    }

    private fun hidePanel(saved: Boolean = false) {
        if (!shown) return
        clRoot?.apply {
            clearAnimation()
            animate().apply {
                // Moves the card down by its own height from its current position, taking it just
                // below the visible bottom.
                yBy(clRoot!!.height.toFloat())
                setDuration(400)
                setInterpolator(FastOutSlowInInterpolator())
                withStartAction {
                    shown = false
                    // The host learns the result as the close animation starts, not when it ends.
                    onResult?.invoke(inputFocused,
                            from,
                            saved)
                    countDownTimer.cancel()
                    tvCancel?.visibility = View.GONE
                }
                withEndAction {
                    viewMask?.animate()?.alpha(0f)?.setDuration(400)?.start()
                    HideUtil.hideSoftKeyboard(this@ActivityPanel.context)
                    // The root hides 400 ms after the slide ends, matching the mask fade, so the
                    // fade plays before the overlay disappears.
                    postDelayed({ rootView?.visibility = View.GONE }, 400)
                }
                start()
            }
        }
    }

    fun setImages(imageList: List<String>) {
        // Reports focus false to the host before the paths are appended to the grid.
        onFocusChanged?.invoke(false, inputFocused)
        imageAdapter.addImagePaths(imageList)
    }

    private fun uploadImages(paths: List<String>) {
        // Empty text stops the save before any upload starts; images alone are not enough.
        if (content.isEmpty()) {
            ToastUtil.showError(context, "消息内容不能为空")
            return
        }
        // The files pass through the compression interceptor and are uploaded. The resulting
        // remote URLs feed saveNote along with position and the current content, and the result is
        // handled on the main thread.
        UploadKit.Builder(context,
                "media")
                .addFiles(paths)
                .addInterceptor(ImageCompressInterceptor(context))
                .uploader(UploadKit.Builder.defaultUploader())
                .onStart { disposable: Disposable ->
                    setDisposable(disposable)
                    // The loading state is switched on the main thread, because view changes must
                    // happen there.
                    AndroidSchedulers.mainThread().scheduleDirect { showLoading() }
                }
                .build()
                .upload(context)
                .flatMap(Function { list: List<UploadStreamData> ->
                    ApiService.getInstance()
                            .saveNote(position, content, list.map { data -> data.remoteUrl })
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : DialogObserver<HttpResult<Any>>(context, false) {

                    override fun onSubscribe(d: Disposable) {
                        super.onSubscribe(d)
                        // Replaces the disposable stored at upload start with this subscription's
                        // disposable, so a dismissal cancels the whole chain.
                        setDisposable(d)
                    }

                    override fun addDisposable(d: Disposable) {
                        super.addDisposable(d)
                        showLoading()
                    }

                    override fun onFailure(e: ApiException) {
                        this@ActivityPanel.resetButtons()
                        // Restores the Save button so the user can retry with the same text and
                        // images.
                        ToastUtil.showError(context, e.getMsg())
                    }

                    override fun onResult(t: HttpResult<Any>) {
                        if (t.isSuccess()) {
                            // onSaveSuccess clears the input and closes the panel; after that,
                            // Save is left disabled and the loading bar is hidden.
                            onSaveSuccess()
                            this@ActivityPanel.showSaveDisabled()
                            // Without a cached account, the experience refresh is skipped; success
                            // and errors from that refresh are both ignored.
                            val accountId = AppCache.getAccount()?.id ?: return
                            ApiService.getInstance().fetchLectureExperience(accountId)
                                    .subscribe({ }, { })
                        } else {
                            onFailed?.invoke()
                            ToastUtil.showError(context, t.getMsg())
                            this@ActivityPanel.resetButtons()
                        }
                    }

                    override fun onCompleted() {
                        super.onCompleted()
                        // Restores the root's opacity whether the save succeeded or failed.
                        rootView?.animate()?.alpha(1f)?.setDuration(150)?.start()
                    }
                })

    }

    private fun setDisposable(disposable: Disposable) {
        this.disposable = disposable
    }

    // Same as resetButtons except that Save stays disabled, which matches the now-cleared text.
    private fun showSaveDisabled() {
        btnSave?.isEnabled = false
        btnSave?.visibility = View.VISIBLE
        loadingBar?.visibility = View.INVISIBLE
        clRoot?.isEnabled = true
    }

    private fun resetButtons() {
        btnSave?.isEnabled = true
        btnSave?.visibility = View.VISIBLE
        loadingBar?.visibility = View.INVISIBLE
        clRoot?.isEnabled = true
    }

    private fun showLoading() {
        btnSave?.isEnabled = false
        loadingBar?.visibility = View.VISIBLE
        btnSave?.visibility = View.INVISIBLE
        // Disabling the card during upload stops taps on it from raising the keyboard.
        clRoot?.isEnabled = false
    }

    private fun onSaveSuccess() {
        MTA.trackSaveDiscussOk(from)
        onSaved?.invoke()
        ToastUtil.showSuccess(context, "心得保存成功")
        clearInput()
        // Order matters here. clearInput empties the draft first, so requestDismiss takes the
        // direct-close branch with saved=true instead of opening the confirmation dialog.
        requestDismiss(true)
    }

    private fun clearInput() {
        // Setting null text fires afterTextChanged, which resets content to empty and disables
        // Save.
        etContent?.setText(null)
        imageAdapter.resetImages()
    }

    private fun showCancelDialog() {
        cancelDialog.show()
    }

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?,
                                  view: View?,
                                  position: Int) {
        if (adapter is UploadImagesAdapter && view != null) {
            val id = view.id
            when (id) {
                R.id.iv_image -> {
                    // Tapping any image slot reports focus true and stops a running countdown.
                    onFocusChanged?.invoke(true, inputFocused)
                    if (tvCancel?.visibility == View.VISIBLE) {
                        countDownTimer.cancel()
                        tvCancel?.visibility = View.GONE
                    }
                    if (adapter.data[position].isEmpty) {
                        // The picker limit is the number of free slots. For example, a maximum of
                        // 3 with one image already picked gives 2.
                        val max = imageAdapter.maxSelectable - adapter.data.count { !it.isEmpty }
                        Matisse.from(context).choose(MimeType.of(MimeType.JPEG,
                                MimeType.PNG,
                                MimeType.BMP),
                                false)
                                .a(false)
                                .b(max)
                                .addFilter(com.zhihu.matisse.filter.c(50, 50, 8 * 1024 * 1024))
                                .addFilter(com.zhihu.matisse.filter.d(50, 50, 8 * 1024 * 1024))
                                .addFilter(com.zhihu.matisse.filter.a(50, 50, 8 * 1024 * 1024))
                                .d(context.resources.getDimensionPixelSize(R.dimen.grid_expected_size))
                                .c(1).a(R.style.Matisse_CalvoNia).thumbnailScale(0.85f)
                                .imageEngine(com.zhihu.matisse.a.a.a()).e(25)
                    } else {
                        // The viewer receives the URIs of filled slots only, with null URIs
                        // dropped, and starts at the tapped position.
                        PictureViewPagerActivity.start(context,
                                arrayListOf(*adapter.data.filter { !it.isEmpty }
                                        .mapNotNull { it.imageUri }.toTypedArray()),
                                position)
                    }
                }
                // Deletes the image at the tapped slot from the grid.
                R.id.view_del -> imageAdapter.removeImage(position)
            }
        }

    }
}
