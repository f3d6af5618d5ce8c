/*
 * A reusable bottom-sheet note editor, inflated once into a caller-supplied container and then
 * shown and hidden many times. The constructor inflates the layout and wires every listener.
 * show() stores the quoted IM message or PPT, redraws the quote area through updateQuoteView,
 * picks a prefilled text or hint from the source tag, and slides the panel up. Each edit goes
 * through setNoteContent, which keeps noteContent, the save button, the counter and the clear
 * button in step. requestClose asks for confirmation when unsaved text exists, then hidePopup
 * slides the panel away and resets it; saveNote posts the note and closes on success.
 */
package com.calvonia.main.fragment

import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.os.CountDownTimer
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.classroom.helper.ClassroomHeaderHelper
import com.calvonia.classroom.helper.ImagePreviewHelper
import com.calvonia.classroom.helper.VoiceViewPlayerListener
import com.calvonia.classroom.model.CreateNote
import com.calvonia.classroom.model.IMMessage
import com.calvonia.classroom.model.PPT
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.utils.AudioPlayer
import com.calvonia.record.utils.HideUtil
import com.calvonia.util.CountTextFormatter
import com.calvonia.util.IMMessageHelper
import com.calvonia.util.loadAvatar
import com.calvonia.util.loadSimpleImage
import com.calvonia.util.setVisibleOrGone
import com.calvonia.widget.view.GradientSeekBar
import com.util.display.ScreenUtil
import com.util.toast.ToastUtil
import com.widget.dialog.CustomDialog

import io.reactivex.disposables.Disposable

import kotlin.jvm.JvmOverloads

class NoteInputPopup {
    private lateinit var hostActivity: Activity
    private val parentContainer: ViewGroup
    private var rootView: View? = null
    private var contentEdit: EditText? = null
    private var countView: TextView? = null
    private var clearButton: View? = null
    private var messageTextView: TextView? = null
    private var quoteImageView: ImageView? = null
    private var messageContainer: LinearLayout? = null
    private var avatarView: ImageView? = null
    private var nicknameView: TextView? = null
    private var cancelButton: TextView? = null
    private var quoteLayout: ConstraintLayout? = null
    private var saveButton: TextView? = null
    private var noteType: Int = 0
    private var onSavedCallback: (() -> Unit)? = null
    private var maskView: View? = null
    private var popupView: View? = null
    private var noteContent: String = ""
    private var quotedMessage: IMMessage? = null
    private var quotedPpt: PPT? = null
    private var quoteNickname: String? = null
    private var quoteAvatarUrl: String? = null
    private var sourceTag: String? = null
    private var isShowingFlag: Boolean = false
    /**
     * Built on first image preview, which can only happen after the constructor has assigned
     * hostActivity.
     */
    private val noteHelperLazy = lazy { ImagePreviewHelper(hostActivity) }
    /**
     * Counts down 5900 ms, ticking about once a second. The first ticks report roughly 5900, 4900
     * … 1900 ms, so the label shows 5s down to 1s. A tick under 1000 ms gives 0 seconds and leaves
     * the last label in place. onFinish closes through requestClose, which still asks first if
     * text has been typed.
     */
    private val countdownLazy = lazy {
        object : CountDownTimer(5900L, 1000) {
            private var counting = false

            override fun onFinish() {
                requestClose()
                counting = false
            }

            @SuppressLint("SetTextI18n")
            override fun onTick(remaining: Long) {
                val seconds = remaining / 1000
                if (seconds != 0L) {
                    cancelButton?.text = "稍后再记(${seconds}s)"
                }
                counting = true
            }
        }
    }
    /**
     * Panel height is half the screen height minus 15 converted by CountTextFormatter.toPixels.
     * inflateView forces it onto cl_root.
     */
    private val quoteImageHeight = ScreenUtil.screenHeight / 2 - CountTextFormatter.toPixels(15)
    /**
     * One player per popup, built on first use. It is shared by the voice quote's play controls
     * and by hidePopup, which stops it.
     */
    private val recorderLazy = lazy { AudioPlayer() }

    /**
     * inflateView runs last so that every view field exists before show() can be called. show()
     * reassigns both quote fields before anything displays them.
     */
    constructor(
        activity: Activity,
        parentView: ViewGroup,
        type: Int,
        callback: (() -> Unit)?
    ) {
        this.hostActivity = activity
        this.parentContainer = parentView
        this.noteType = type
        this.onSavedCallback = callback
        this.quoteNickname = quotedMessage?.account?.nickname
        this.quoteAvatarUrl = quotedMessage?.account?.avatar_url
        inflateView()
    }

    fun isShowing(): Boolean {
        return isShowingFlag
    }

    /**
     * 更新笔记内容, 并刷新保存按钮、字数和清除按钮
     */
    private fun setNoteContent(content: String) {
        noteContent = content
        // The watcher passes trimmed text, so whitespace-only input keeps save disabled. The
        // counter shows the trimmed length, e.g. "  ab " gives "(2/200)"; the 200 is only
        // displayed here.
        saveButton?.isEnabled = noteContent.isNotBlank()
        countView?.text = "(${noteContent.length}/200)"
        clearButton?.setVisibleOrGone(noteContent.isNotBlank())
    }

    // region /** -------------- inflate view ---------------- */
    private fun attachToParent(view: View?) {
        // Makes the container visible and transparent and gives the popup full width and height.
        // For a RelativeLayout it also pins the popup to the top. Each call adds another child,
        // and inflateView is the only caller.
        parentContainer.apply {
            if (visibility != View.VISIBLE) {
                visibility = View.VISIBLE
            }
            background = ContextCompat.getDrawable(context, R.color.transparent)
            if (this is RelativeLayout) {
                val layoutParams = RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                view?.layoutParams = layoutParams
            } else {
                val layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
                view?.layoutParams = layoutParams
            }
            addView(view)
        }
    }

    /**
     * Inflates the layout once, stores every view it later updates, and installs all click, focus
     * and text listeners. It returns the popup root.
     */
    private fun inflateView(): View {
        LayoutInflater.from(hostActivity).inflate(R.layout.dialog_take_note_bottom_case, null).also {
            popupView = it
            attachToParent(it)

            // 设置 cl_root 高度
            it.findViewById<View>(R.id.cl_root)?.apply {
                this@NoteInputPopup.rootView = this
                // When cl_root has no params, new ones are created with width MATCH_PARENT.
                // In either case the height is forced to quoteImageHeight.
                layoutParams = (layoutParams ?: ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, quoteImageHeight)).apply {
                    height = quoteImageHeight
                }
            }

            // 点击关闭
            it.setOnClickListener { requestClose() }
            it.findViewById<TextView>(R.id.cancel).setOnClickListener { requestClose() }  // 顶部取消
            it.findViewById<View>(R.id.view_indicator).setOnClickListener { requestClose() }  // 下拉指示器

            // 半透明遮罩
            maskView = it.findViewById(R.id.view_mask)

            // 输入框
            it.findViewById<EditText>(R.id.et_note_content).apply {
                // Focusing the editor stops the auto-close countdown and hides the "later" button,
                // so typing is not cut short by onFinish.
                onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                    if (hasFocus) {
                        countdownTimer.cancel()
                        cancelButton?.visibility = View.GONE
                    }
                }
                addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        setNoteContent(s?.toString()?.trim() ?: "")
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
                hint = getHintText()
            }.also { contentEdit = it }
            // 输入数量
            countView = it.findViewById(R.id.tv_count)
            // 清除全部
            it.findViewById<ImageButton>(R.id.btn_clean_all).apply {
                clearButton = this
            }.setOnClickListener {
                // Clearing fires the watcher, which resets noteContent to empty and disables save.
                contentEdit?.setText(null)
            }
            // 稍后再记录
            it.findViewById<TextView>(R.id.tv_cancel).apply {
                // Stays hidden until show() is called with one of the two guided source tags.
                visibility = View.GONE
                setOnClickListener { clk ->
                    visibility = View.GONE
                    if (clk.visibility == View.VISIBLE) {
                        countdownTimer.cancel()
                    }
                    cancelButton?.visibility = View.GONE
                    // Goes through requestClose, so unsaved text still triggers the confirmation
                    // dialog.
                    requestClose()
                }
            }.let { cancelButton = it }
            // 引用内容区
            quoteLayout = it.findViewById(R.id.cl_quote)
            // 完成
            it.findViewById<TextView>(R.id.save).apply {
                setOnClickListener { saveNote() }
                // Enabled only by setNoteContent once non-blank text exists.
                isEnabled = false
            }.let { saveButton = it }
            // 取消
            it.findViewById<TextView>(R.id.cancel).setOnClickListener { requestClose() }

            // 点击内容区域, 显示键盘
            rootView?.setOnClickListener {
                contentEdit?.let { ClassroomHeaderHelper.showKeyboard(it) }
            }

            // region 以下为引用内容

            // 文字消息
            messageTextView = it.findViewById(R.id.msg_text_text)
            // 图片消息
            quoteImageView = it.findViewById<ImageView>(R.id.iv_quote_image_or_ppt)
            // 语音消息
            messageContainer = it.findViewById<LinearLayout>(R.id.msg_container)
            // 头像
            avatarView = it.findViewById<ImageView>(R.id.iv_avatar)
            // 昵称
            nicknameView = it.findViewById<TextView>(R.id.tv_nickname)
            // endregion

            updateQuoteView()
        }
        return popupView!!
    }

    /**
     * Redraws the quote area from quotedMessage, quotedPpt, quoteNickname and quoteAvatarUrl. It
     * sets margins and visibility, clears all three content views, then shows one branch. The
     * order decides precedence: a text or image message is checked before the PPT, and a PPT wins
     * over a voice message.
     */
    private fun updateQuoteView() {

        // 显示取消按钮时, 引用区不留底部边距
        (quoteLayout?.layoutParams as ConstraintLayout.LayoutParams).apply {
            // Reads the cancel button's visibility at call time. show() calls this method before
            // it sets that button for the new source.
            if (cancelButton?.visibility == View.VISIBLE) {
                setMargins(CountTextFormatter.toPixels(16), CountTextFormatter.toPixels(0), CountTextFormatter.toPixels(16), CountTextFormatter.toPixels(0))
            } else {
                setMargins(CountTextFormatter.toPixels(16), CountTextFormatter.toPixels(0), CountTextFormatter.toPixels(16), CountTextFormatter.toPixels(16))
            }
        }.also {
            quoteLayout?.layoutParams = it
        }
        //无引用内容时不显示引用
        if (quotedMessage == null && quotedPpt == null) {
            quoteLayout?.visibility = View.GONE
        } else {
            quoteLayout?.visibility = View.VISIBLE
            // 头像
            avatarView?.let { it.loadAvatar(quoteAvatarUrl) }
            // 昵称
            nicknameView?.text = quoteNickname
        }

        // 引用内容区域
        // 文字消息
        messageTextView?.visibility = View.GONE
        messageTextView?.text = null
        // 图片消息
        quoteImageView?.visibility = View.GONE
        // 语音消息
        messageContainer?.visibility = View.GONE

        // 文字消息
        if (quotedMessage?.type == "text") {
            messageTextView?.apply {
                visibility = View.VISIBLE
                text = quotedMessage?.content as String
            }
        }
        // 图片消息
        else if (quotedMessage?.type == "image") {
            quoteImageView?.let { imageView ->
                imageView.visibility = View.VISIBLE
                // For image messages the content is the image URL string. A tap does nothing when
                // it is null or blank.
                imageView.loadSimpleImage(quotedMessage?.content as? String)
                imageView.setOnClickListener {
                    val content = quotedMessage?.content as? String
                    if (content.isNullOrBlank()) return@setOnClickListener
                    noteHelper.previewImage(content)
                }
            }
        }
        // PPT
        else if (quotedPpt != null) {
            quoteImageView?.let { imageView ->
                imageView.visibility = View.VISIBLE
                imageView.loadSimpleImage(quotedPpt?.ppt_url)
                imageView.setOnClickListener {
                    // Falls back to an empty URL when the PPT has none.
                    val url = quotedPpt?.ppt_url ?: ""
                    noteHelper.previewImage(url)
                }
            }
        }
        // 语音消息
        else if (quotedMessage?.type == "voice") {
            messageContainer?.apply {
                visibility = View.VISIBLE
                val params = layoutParams
                // meta.length is the duration in seconds. It sets the bubble width through
                // progressWidth, the label, and the seek bar maximum in milliseconds, e.g. length
                // 12 gives max 12000.
                val duration = quotedMessage?.meta?.length?.toInt()
                params.width = CountTextFormatter.progressWidth(duration)
                layoutParams = params
                findViewById<TextView>(R.id.msg_voice_duration).apply {
                    text = "${quotedMessage?.meta?.length}\""
                }
                findViewById<GradientSeekBar>(R.id.msg_voice_seek_bar).apply {
                    tag = quotedMessage?.content as? String
                    max = ((quotedMessage?.meta?.length ?: 0L) * 1000L).toInt()
                }
                val listener = VoiceViewPlayerListener(context, this, recorder)
                // Reattaches the listener only when the shared player already holds this URL. An
                // ongoing playback then keeps driving the rebuilt views.
                if (recorder.url == quotedMessage?.content as? String) {
                    recorder.setListener(listener)
                }
                // Both the bubble and the status icon toggle playback of the same URL with the
                // same listener.
                setOnClickListener { recorder.playOrToggle(quotedMessage?.content as? String, listener) }
                findViewById<View>(R.id.msg_voice_status).setOnClickListener {
                    recorder.playOrToggle(quotedMessage?.content as? String, listener)
                }
            }
        }
    }

    // endregion

    /**
     * 显示记笔记弹窗
     * @param quoteMsg 需要引用的消息
     * @param quotePdf 需要引用的 PPT
     * @return 弹窗已在显示时返回 false
     */
    @JvmOverloads
    @SuppressLint("SetTextI18n")
    fun show(
            noteType: Int? = null,
            quoteMsg: IMMessage? = null,
            quotePdf: PPT? = null,
            nickname: String? = null,
            avatarUrl: String? = null,
            sourceType: String? = ""
    ): Boolean {
        // The note type is updated even when the popup is already showing and the call returns
        // false.
        noteType?.let { this.noteType = noteType }
        if (isShowingFlag) {
            return false
        }
        quotedMessage = quoteMsg
        quotedPpt = quotePdf
        quoteNickname = nickname ?: quotedMessage?.account?.nickname
        quoteAvatarUrl = avatarUrl ?: quotedMessage?.account?.avatar_url
        sourceTag = sourceType
        updateQuoteView()
        // The two guided tags set a prompt hint, start the 5.9 s countdown and show the "later"
        // button. Every other tag prefills the editor by quote type. That prefill fires the
        // watcher, so save becomes enabled and closing will ask for confirmation.
        when (sourceType) {
            "nt_show_from_mark_voice" -> {
                // 划重点语音引导记笔记
                contentEdit?.hint = "这是讲师划重点的内容，听完了可以记笔记"
                countdownTimer.start()
                cancelButton?.setVisibleOrGone(true)
            }
            "nt_show_from_repeat_play_voice" -> {
                // 反复收听语音引导记笔记
                contentEdit?.hint = "反复听还不够？不如记个笔记存下来吧"
                countdownTimer.start()
                cancelButton?.setVisibleOrGone(true)
            }
            else -> {
                // 引用语音
                if (quotedMessage?.type == "voice") {
                    // 已经转换过文字则直接显示翻译文字, 否则显示 "记录语音"
                    contentEdit?.setText(
                            if (IMMessageHelper.isTranslated(quotedMessage)) {
                                // A translated voice message prefills its translation, or an empty
                                // string when the translation is null.
                                quotedMessage?.meta?.translateMsg ?: ""
                            } else {
                                "记录语音"
                            }
                    )
                    cancelButton?.setVisibleOrGone(false)
                }
                // 引用文字
                else if (quotedMessage?.type == "text") {
                    contentEdit?.setText("记录文字")
                    cancelButton?.setVisibleOrGone(false)
                }
                // 引用图片
                else if (quotedMessage?.type == "image") {
                    contentEdit?.setText("记录图片")
                    cancelButton?.setVisibleOrGone(false)
                }
                // 引用 PPT
                else if (quotePdf != null) {
                    contentEdit?.setText("记录 PPT")
                    cancelButton?.setVisibleOrGone(false)
                }
                // 无引用内容
                else {
                    contentEdit?.hint = getHintText()
                    cancelButton?.setVisibleOrGone(false)
                }
            }
        }
        // The flag is set before the animation runs, so a second show() during the slide returns
        // false.
        popupView?.visibility = View.VISIBLE
        isShowingFlag = true
        animatePopupIn()
        return true
    }

    private fun animatePopupIn() {
        // Posted so rootView has been laid out and its height is known. The panel slides its y
        // from the visible height, just below the screen, to visible height minus panel height.
        // For example, 1800 and 900 animate from 1800 to 900 over 400 ms.
        rootView?.post {
            // 显示弹窗
            ObjectAnimator.ofFloat(
                    rootView!!,
                    "y",
                    ScreenUtil.getVisibleHeight(hostActivity).toFloat(),
                    (ScreenUtil.getVisibleHeight(hostActivity) - (rootView?.height
                            ?: 0)).toFloat()
            ).also { objectAnimator ->
                objectAnimator.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator?) {
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
                objectAnimator.interpolator = FastOutSlowInInterpolator()
                objectAnimator.duration = 400L
                objectAnimator.start()
            }
        }
        // 显示遮罩
        maskView?.animate()?.alpha(0.7f)?.alpha(1f)?.setDuration(200L)?.start()
        // 打点
        MTA.trackNoPageVisit(sourceTag)
    }

    /**
     * Entry point for every close: buttons, the indicator, countdown finish, save success and the
     * revoked-quote dialog. Blank content hides at once; otherwise hiding waits for the dialog's
     * positive button.
     */
    fun requestClose() {
        if (noteContent.isNullOrBlank()) {
            hidePopup()
        } else {
            CustomDialog.Builder(hostActivity)
                    .setTitle("温馨提示")
                    .setContent("笔记还未保存，确定要退出吗？")
                    .setNegativeText(R.string.cancel)
                    .setPositiveText(R.string.ok)
                    .setPositiveBackground(R.drawable.weike_dialog_btn_error_positive_selector)
                    .setPositiveListener { _, _ ->
                        hidePopup()
                    }
                    .show()
        }
    }

    /** 关闭笔记弹窗 */
    private fun hidePopup() {
        // Clearing the flag first makes repeated close requests return here.
        if (isShowingFlag.not()) return
        isShowingFlag = false

        if (rootView?.animation?.hasEnded() == false) {
            return
        }
        // Resetting the text fires the watcher, so noteContent is empty and the next requestClose
        // will not prompt.
        contentEdit?.apply {
            hint = getHintText()
            setText(null)
        }
        cancelButton?.visibility = View.GONE
        countdownTimer.cancel()

        maskView?.apply { clearAnimation() }
        rootView?.post {
            // Reverses the slide-in. The popup becomes GONE only when the animation ends, so it
            // stops taking touches after it is off screen.
            ObjectAnimator.ofFloat(rootView, "y",
                    (ScreenUtil.getVisibleHeight(hostActivity) - (rootView?.height
                            ?: 0)).toFloat(),
                    ScreenUtil.getVisibleHeight(hostActivity).toFloat()).also {
                it.addListener(object : Animator.AnimatorListener {
                    override fun onAnimationEnd(animation: Animator?) {
                        popupView?.visibility = View.GONE
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }

                    override fun onAnimationStart(animation: Animator?) {
                    }
                })
                it.interpolator = FastOutSlowInInterpolator()
                it.duration = 400L
                it.start()
            }
        }
        maskView?.animate()?.alpha(0f)?.setDuration(200L)?.start()

        // Playback is stopped only for voice quotes, the only branch that starts the player.
        if (IMMessageHelper.isVoice(quotedMessage)) {
            recorder.stop()
        }
        HideUtil.hideSoftKeyboard(hostActivity)
    }
    // region /** ---------------------- 网络请求发出 -------------------- */

    private fun saveNote() {
        // A PPT takes precedence for both id and type; with no quote the id is 0 and the type
        // null. For example, PPT id 7 sends (7, "ppt").
        val quoteId = quotedPpt?.id ?: quotedMessage?.id ?: 0
        val quoteType = quotedPpt?.let { "ppt" } ?: quotedMessage?.type
        ApiService.getInstance().createNote(noteType, quoteId, quoteType, noteContent)
                .subscribe(object : ToastDialogObserver<CreateNote>(hostActivity, false) {
                    override fun onResult(createNote: CreateNote) {
                        MTA.trackNoteSaved(quoteType, sourceTag)
                        // When the quoted message no longer exists the note is still saved. The
                        // dialog only informs the user, and the popup closes anyway.
                        if (createNote.msg_exists == 0) {  // 被引用的消息不存在
                            showQuoteRevokedDialog()
                        }
                        // Clearing first makes the requestClose below hide without the
                        // unsaved-text prompt.
                        contentEdit?.setText(null)
                        onSavedCallback?.invoke()
                        requestClose()
                    }

                    override fun onFailure(e: ApiException?) {
                        saveButton?.isEnabled = true
                        ToastUtil.showError(context, "笔记保存失败，请重试\n${e?.msg}")
                        e?.printStackTrace()
                    }

                    override fun addDisposable(d: Disposable) {
                        super.addDisposable(d)
                        saveButton?.isEnabled = false
                    }
                })
        // The click is tracked right after subscribing, whatever the request's outcome.
        MTA.trackSaveNoteClick(sourceTag)
    }

    /**
     * Tells the user the quoted message was withdrawn. Its button calls requestClose, which does
     * nothing once the popup is already hidden.
     */
    private fun showQuoteRevokedDialog() {
        CustomDialog.Builder(hostActivity)
                .setTitle("温馨提示")
                .setContent("引用消息已被撤回，你的笔记仍将被保存")
                .setPositiveText(R.string.fine)
                .setPositiveListener { _, _ ->
                    requestClose()
                }
                .show()
    }

    // endregion

    private val noteHelper: ImagePreviewHelper by noteHelperLazy
    private val countdownTimer: CountDownTimer by countdownLazy
    private val recorder: AudioPlayer by recorderLazy
    /**
     * The same hint serves at inflation, when nothing is quoted in show(), and after hiding.
     */
    private fun getHintText(): String {
        return "输入我的学习笔记..."
    }
}
