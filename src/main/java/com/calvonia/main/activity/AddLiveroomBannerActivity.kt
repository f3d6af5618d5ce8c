/*
 * Lets the user add or edit a live-room banner by picking a cover image, choosing a channel or
 * lecture as its target, and saving. onCreate reads the liveroom id, the goBannerList flag and an
 * optional banner from the intent, renders them through bindBanner, and starts fetchData.
 * fetchData loads the channel list, then the lecture list through LectureFetcher, into fields that
 * openSelector hands to BannerObjectDialog. Each picked image or chosen target is written into the
 * shared banner field, and bindBanner runs again after the change. Saving gets an upload sign,
 * uploads a local cover with CoverUploader or keeps a remote URL, then sends the edit through
 * BannerEditMapper and finishes with a result.
 */
package com.calvonia.main.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.calvonia.AppCache
import com.calvonia.MTA
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.main.fragment.BannerObjectDialog
import com.calvonia.main.fragment.ResultCallback
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.model.UploadSign
import com.calvonia.room.model.LiveroomBannerEditModel
import com.calvonia.room.model.LiveroomBannerListModel
import com.calvonia.room.model.LiveroomConfigChannelListModel
import com.calvonia.room.model.LiveroomConfigLectureListModel
import com.calvonia.util.loadBg
import com.calvonia.widget.dialog.PicturePreviewDialog
import com.makeramen.roundedimageview.RoundedImageView
import com.util.file.FileUtil
import com.util.log.LogUtil
import com.util.toast.ToastUtil
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.ObservableSource
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import me.shetj.qmui.layout.QMUIButton
import java.io.File
import java.util.ArrayList
import java.util.HashMap

class AddLiveroomBannerActivity : BaseActivity() {

    companion object {
        /**
         * The caller receives this code in its own onActivityResult when the screen finishes.
         */
        const val REQUEST_CODE_LAUNCHER = 1023
        /**
         * Matched in this class's onActivityResult to pick up the gallery selection started by
         * pickCoverImage.
         */
        const val REQUEST_CODE_CHOOSE_IMG = 1021

        /**
         * 打开添加直播间 Banner 页面
         */
        fun start(context: Activity, liveroomId: Int, banner: LiveroomBannerListModel.Banner? = null, goBannerList: Boolean = false) {
            val intent = Intent(context, AddLiveroomBannerActivity::class.java)
            // -1 means no room: nothing is launched, and only an error toast is shown.
            if (liveroomId != -1) {
                intent.putExtra("liveroom_id", liveroomId)
                intent.putExtra("goBannerList", goBannerList)
                // A banner whose id is -1 is not passed, so the screen opens with no banner, as
                // when adding a new one.
                if (banner != null && banner.id != -1) {
                    intent.putExtra("banner", banner)
                }
                context.startActivityForResult(intent, REQUEST_CODE_LAUNCHER)
            } else {
                ToastUtil.showError(context, "直播间 ID 错误，请稍后重试")
            }
        }
    }

    /**
     * Stays -1 if the intent lacks the extra, and fetchData and saveBanner are still called with
     * that value.
     */
    private var liveroomId: Int = -1
    private var goBannerList: Boolean = false
    /**
     * Null until one is passed in, an image is picked or a target is chosen. The selector callback
     * and onActivityResult create it when it is null and otherwise change it in place, and
     * saveBanner sends this same object.
     */
    private var banner: LiveroomBannerListModel.Banner? = null
    /**
     * 选择课程或专栏时回传的附加信息
     */
    private var objectExtra: String? = null

    /**
     * Created on the first openSelector call and reused after that; updateSelectorData pushes
     * later list results into it.
     */
    private var selectorView: BannerObjectDialog? = null
    /**
     * Both lists stay null until fetchData succeeds, and openSelector starts a new fetch while
     * both are still null.
     */
    private var lectureListModel: LiveroomConfigLectureListModel? = null
    private var channelListModel: LiveroomConfigChannelListModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_liveroom_banner)
        intent?.let {
            liveroomId = it.getIntExtra("liveroom_id", -1)
            goBannerList = it.getBooleanExtra("goBannerList", false)
            // Only a value of the Banner type is kept; any other serializable extra leaves banner
            // null.
            if (it.getSerializableExtra("banner") != null) {
                val value = it.getSerializableExtra("banner")
                if (value is LiveroomBannerListModel.Banner) {
                    banner = value
                }
            }
        }

        // Binding happens before the lists load, so the select button responds at once, but
        // openSelector declines until data has arrived.
        bindBanner(banner)
        fetchData(liveroomId)

    }

    /**
     * Chains two requests: doOnNext normalizes the channel list into channelListModel, and
     * LectureFetcher then maps it to the lecture-list request. The observer only sees the lecture
     * result, which it stores before refreshing any open selector. A failure in either request
     * reaches onFailure, which prints the stack trace and leaves both fields unchanged.
     */
    private fun fetchData(liveroomId: Int) {
        ApiService.getInstance().getConfigChannelList(liveroomId)
                .doOnNext(object : Consumer<LiveroomConfigChannelListModel> {
                    override fun accept(model: LiveroomConfigChannelListModel) {
                        channelListModel = model.normalize()
                    }
                })
                .flatMap(LectureFetcher(liveroomId))
                .subscribe(object : ToastDialogObserver<LiveroomConfigLectureListModel>(this) {
                    override fun onResult(model: LiveroomConfigLectureListModel) {
                        lectureListModel = model.normalize()
                        updateSelectorData()
                    }

                    override fun onFailure(e: ApiException?) {
                        e?.printStackTrace()
                    }
                })
    }

    /**
     * Does nothing until the dialog exists; a dialog created later receives the lists through its
     * constructor instead.
     */
    private fun updateSelectorData() {
        selectorView?.updateData(channelListModel, lectureListModel)
    }


    override fun needShowMediaControl(): Boolean {
        return false
    }

    /**
     * Sets up the toolbar, view visibility and click listeners from the given banner, and runs
     * again after every image pick or target choice, replacing the listeners set before. With a
     * null banner the add tips show and the edit link is hidden; with a banner it is the other way
     * round.
     */
    private fun bindBanner(banner: LiveroomBannerListModel.Banner?) {
        val toolbarConfig = ToolbarConfig()
        toolbarConfig.titleResourceId = R.string.liveroom_banner_tool_bar_title
        setToolBar(R.id.toolbar, toolbarConfig)

        val tvTips = findViewById<TextView>(R.id.tv_add_banner_tips)
        tvTips.setVisibility(if (banner == null) View.VISIBLE else View.GONE)

        val tvEdit = findViewById<TextView>(R.id.tv_banner_edit)
        tvEdit.setVisibility(if (banner != null) View.VISIBLE else View.GONE)

        val btnSelect = findViewById<QMUIButton>(R.id.tv_select)

        // A null or empty target title shows the prompt string, which the save check later treats
        // as nothing chosen.
        btnSelect.setText(banner?.object_info?.title.run {
            if (this.isNullOrEmpty()) {
                getString(R.string.select_channel_or_lecture)
            } else {
                this
            }
        })

        // A null cover_url leaves whatever the image view showed before.
        banner?.run {
            // 显示图片封面
            this.cover_url?.let {
                val ivBanner = findViewById<RoundedImageView>(R.id.iv_banner)
                ivBanner.loadBg(it)
            }
        }

        // 选择图片
        findViewById<TextView>(R.id.tv_banner_edit).setOnClickListener {
            pickCoverImage()
        }

        // The dialog is built only on its first opening, so it keeps the banner passed at that
        // time.
        findViewById<QMUIButton>(R.id.tv_select).setOnClickListener {
            openSelector(liveroomId, banner)
        }

        findViewById<RoundedImageView>(R.id.iv_banner).setOnClickListener {
            pickCoverImage()
        }

        findViewById<TextView>(R.id.tv_add_banner_tips).setOnClickListener {
            pickCoverImage()
        }

        findViewById<TextView>(R.id.tv_banner_faq).setOnClickListener {
            showBannerExample()
        }

        // Saving proceeds only when the select button shows a real title rather than the prompt
        // and a banner exists; otherwise a warning appears and the button is marked selected. For
        // example, a banner with only a picked image still shows the prompt, so it is rejected
        // here. The save event is tracked whether or not isValid lets saveBanner run.
        findViewById<Button>(R.id.btn_save).setOnClickListener {
            val qButton = findViewById<QMUIButton>(R.id.tv_select)
            if (!qButton.text.toString().isNullOrEmpty()
                    && getString(R.string.select_channel_or_lecture) != findViewById<QMUIButton>(R.id.tv_select).text.toString()
                    && banner != null) {
                if (this@AddLiveroomBannerActivity.banner.isValid()) {
                    saveBanner(liveroomId, banner, objectExtra)
                }
                MTA.trackEvent("banner_save")
            } else {
                this.showTipMessage(TipPopupWindow.Tip.WARNING, getString(R.string.select_channel_or_lecture))
                qButton.isSelected = true
            }
        }
    }

    /**
     * 从相册选择 Banner 图片
     */
    private fun pickCoverImage() {
        // Opens the Matisse gallery limited to JPEG and PNG, and the chosen path comes back to
        // onActivityResult under REQUEST_CODE_CHOOSE_IMG.
        Matisse.from(this)
                .choose(MimeType.of(MimeType.JPEG, MimeType.PNG), false) // 选择 mimeType 的类型
                .a(false)
                .b(1)
                .addFilter(com.zhihu.matisse.filter.c(50, 50, 8388608))
                .addFilter(com.zhihu.matisse.filter.d(50, 50, 8388608))
                .addFilter(com.zhihu.matisse.filter.a(50, 50, 8388608))
                .d(this.resources.getDimensionPixelSize(R.dimen.grid_expected_size)) // 预览图片的尺寸
                .c(1)
                .a(R.style.Matisse_CalvoNia)
                .thumbnailScale(0.85f)            // 缩放比例
                .imageEngine(com.zhihu.matisse.a.a.a())       // 图片加载引擎
                .e(REQUEST_CODE_CHOOSE_IMG)
    }

    /**
     * 保存直播间 Banner 图片和课程信息
     */
    private fun saveBanner(liveroomId: Int, banner: LiveroomBannerListModel.Banner, extra: String?) {
        // Either a local file path or a remote URL; an empty value stops the save before any
        // request is made.
        val coverUrl: String? = banner.cover_url
        if (coverUrl.isNullOrEmpty()) {
            this.showTipMessage(TipPopupWindow.Tip.ERROR, "图片为空，请选图片")
            return
        }

        // The upload name is the account id, an underscore and the cover's file name, so account
        // 42 with a cover named a.png gives "42_a.png" in namespace "42".
        val namespace = AppCache.getAccount().id.toString()
        val params = HashMap<String, Any>()
        val filename = namespace + "_" + FileUtil.getFileName(banner.cover_url)
        params["class"] = "banner"
        params["filename"] = filename
        params["namespace"] = namespace

        // A sign is requested even when the cover is already remote; only the local-file path uses
        // it.
        val uploadSign = ApiService.getInstance().getUploadSign(params)
                // 拿到 upload sign 后得到图片地址
                .flatMap(object : Function<UploadSign, ObservableSource<String>> {
                    override fun apply(sign: UploadSign): ObservableSource<String> {
                        // Only the prefixes "http" and "HTTP" count as remote, and every other
                        // value goes to the upload.
                        if (coverUrl.startsWith("http") || coverUrl.startsWith("HTTP")) {
                            // 图片已在服务器上，直接使用其地址
                            return Observable.just(coverUrl)
                        } else {
                            // 上传图片文件
                            return uploadCover(this@AddLiveroomBannerActivity, sign, coverUrl)
                        }
                    }
                })

        // The sign request, the upload and the edit request after it all run on io threads.
        val upToActions = uploadSign
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                // 更新直播间 banner
        upToActions.flatMap(BannerEditMapper(banner, liveroomId, extra))
                // The upload and its failure come on an io thread; the screen hears of them on its own.
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : ToastDialogObserver<LiveroomBannerEditModel>(this@AddLiveroomBannerActivity) {
                    // Runs when the subscription starts: the save button is disabled and
                    // relabelled while the request is in flight.
                    override fun addDisposable(d: Disposable) {
                        super.addDisposable(d)
                        val btnSave = findViewById<Button>(R.id.btn_save)
                        btnSave.setEnabled(false)
                        btnSave.setText("保存中，请稍后")
                    }

                    // Restores the button label and enables it again once the chain completes.
                    override fun onCompleted() {
                        super.onCompleted()
                        val btnSave = findViewById<Button>(R.id.btn_save)
                        btnSave.setEnabled(true)
                        btnSave.setText("保存")
                    }

                    override fun onResult(t: LiveroomBannerEditModel) {
                        ToastUtil.showSuccess(this@AddLiveroomBannerActivity, "添加成功！")
                        // With goBannerList set, the banner list screen is opened and RESULT_OK
                        // carries no data; otherwise the caller gets RESULT_OK with the liveroom
                        // id. In both cases this screen then finishes.
                        if (goBannerList) {
                            LiveroomBannerSettingActivity.startForResult(this@AddLiveroomBannerActivity, liveroomId)
                            setResult(RESULT_OK)
                        } else {
                            val resultIntent = Intent()
                            resultIntent.putExtra("liveroom_id", liveroomId)
                            setResult(RESULT_OK, resultIntent)
                        }
                        finish()
                    }

                    // The error message is shown after the retry text so the user sees why the
                    // save failed.
                    override fun onFailure(e: ApiException?) {
                        this@AddLiveroomBannerActivity.showTipMessage(TipPopupWindow.Tip.ERROR, "保存失败，请稍后重试 ${e?.message}")
                        e?.printStackTrace()
                    }
                })
    }

    /**
     * 上传课程封面图片
     */
    private fun uploadCover(context: Context, sign: UploadSign, filePath: String): ObservableSource<String> {
        // CoverUploader emits the sign's URL once the file upload succeeds, which feeds
        // BannerEditMapper.
        return CoverUploader(context, sign, filePath)
    }

    /**
     *  选择课程或专栏
     *
     *  liveroomId 直播间 id
     *  banner 直播间 banner
     */
    private fun openSelector(liveroomId: Int, banner: LiveroomBannerListModel.Banner?) {
        // With neither list loaded the dialog is not shown; a new fetch starts and the user is
        // asked to retry.
        if (channelListModel == null && lectureListModel == null) {
            fetchData(liveroomId)
            ToastUtil.showError(this, "获取课程数据错误，请稍后重试")
            return
        }

        // Built once with the lists known at that moment; later fetch results reach it through
        // updateSelectorData.
        if (null == selectorView) {
            selectorView = BannerObjectDialog(this, findViewById<FrameLayout>(R.id.fl_container), channelListModel, lectureListModel, liveroomId, banner,
                    object : ResultCallback {
                        // Keeps the extra for saveBanner, then copies the chosen target into the
                        // shared banner, creating the banner or its object_info if missing. The
                        // chosen coverUrl replaces any image picked earlier.
                        override fun onResult(liveroomId: Int, id: Int, title: String, type: String, coverUrl: String, extra: String?) {
                            objectExtra = extra
                            if (this@AddLiveroomBannerActivity.banner == null) {
                                this@AddLiveroomBannerActivity.banner = LiveroomBannerListModel.Banner(cover_url = coverUrl,
                                        object_info = LiveroomBannerListModel.Banner.ObjectInfo())
                            } else {
                                if (this@AddLiveroomBannerActivity.banner?.object_info == null) {
                                    this@AddLiveroomBannerActivity.banner?.object_info = LiveroomBannerListModel.Banner.ObjectInfo()
                                }
                            }

                            this@AddLiveroomBannerActivity.banner?.apply {
                                this.cover_url = coverUrl
                                this.object_info?.let {
                                    it.id = id.toString()
                                    it.title = title
                                    it.type = type
                                }
                            }

                            // Rebinding puts the chosen title on the select button, which is the
                            // text the save check reads.
                            bindBanner(this@AddLiveroomBannerActivity.banner)
                        }
                    })
        }
        selectorView?.show()
    }

    /**
     * Shows a single example picture in a preview dialog.
     */
    private fun showBannerExample() {
        val drawables = ArrayList<Int>()
        drawables.add(R.drawable.bg_liveroom_banner_example)
        val dialog = PicturePreviewDialog(this, "什么是轮播图？", drawables)
        dialog.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LogUtil.info("AddLiveroomBannerActivity::onActivityResult", "OK")
        if (requestCode == REQUEST_CODE_CHOOSE_IMG && resultCode == RESULT_OK) {
            // Holds the paths returned by the gallery picker opened in pickCoverImage.
            var selectedImgPath = Matisse.obtainPathResult(data)
            if (selectedImgPath.isNotEmpty()) {
                val file = File(selectedImgPath.first())
                // A file that is missing or larger than 2 * 1024 * 1024 = 2,097,152 bytes is
                // refused before the banner is changed.
                if (!file.exists() || file.length() > 2 * 1024 * 1024) {
                    showTipMessage(TipPopupWindow.Tip.ERROR, "请选择小于 2M 的图片")
                    return
                }
            }
            // A new banner is built from the path alone, so its target stays unset until the
            // selector is used.
            if (banner == null) {
                banner = LiveroomBannerListModel.Banner(selectedImgPath.first())
            } else {
                banner?.cover_url = selectedImgPath.first()
            }

            bindBanner(banner)
        }
    }
}
