/*
 * Shows a picture in an overlay-style window and lets the user share it to one of four platforms.
 * Remote pictures can also be saved with a long press. newIntent stores the path as an extra.
 * sharePicture hands local paths straight to ShareManager, while http(s) paths go through
 * shareImageFile, which downloads a cached copy with Glide first. Saving is delegated to
 * WeikeIntentService, and onEvent turns two event indexes into toasts. A completed share reports
 * the optional type extra to the tracker.
 */
package com.calvonia.share.activity

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.calvonia.R
import com.calvonia.WeikeIntentService
import com.calvonia.XuanwuTracker
import com.calvonia.base.activity.BaseActivity
import com.calvonia.base.event.TaggedValueSlot
import com.calvonia.share.ShareManager
import com.calvonia.share.model.ShareOptions
import com.util.storage.StorageUtil
import com.util.toast.ToastUtil
import java.io.File
import java.util.HashMap

class ShareCapturePicActivity : BaseActivity() {
    private var picPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no window background, centred gravity and finish-on-touch-outside, the screen acts
        // as an overlay that can be dismissed.
        window.setBackgroundDrawable(null)
        window.setGravity(Gravity.CENTER)
        setFinishOnTouchOutside(true)
        // Chooses the landscape layout from the current orientation; if inflating either layout
        // throws, it falls back to the portrait layout.
        try {
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setContentView(R.layout.activity_share_capture_pic_land)
            } else {
                setContentView(R.layout.activity_share_capture_pic)
            }
        } catch (e: Exception) {
            setContentView(R.layout.activity_share_capture_pic)
        }
        // Sizing the window after the content is set makes it fill the whole screen instead of
        // keeping the window's default size.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Null when the extra is missing, in which case sharePicture returns without sharing.
        picPath = intent.getStringExtra("picPath")
        val image = findView<ImageView>(R.id.content)

        Glide.with(this)
                .asBitmap()
                .load(picPath)
                .into(image)

        // Remote pictures can be saved with a long press.
        if (picPath != null &&
                (picPath!!.startsWith("http:") || picPath!!.startsWith("https:"))) {
            image.setOnLongClickListener {
                savePicture()
                true
            }
            // Tapping the root view closes the screen, but this listener is attached only for
            // http(s) paths.
            findView<View>(R.id.rootView).setOnClickListener {
                finish()

            }
        }
        // Each button passes a fixed platform name to sharePicture, which finishes the screen
        // after dispatching the share.
        findView<TextView>(R.id.wechat).setOnClickListener {
            sharePicture("Wechat")
        }
        findView<TextView>(R.id.wechatMoments).setOnClickListener {
            sharePicture("WechatMoments")
        }
        findView<TextView>(R.id.sinaWeibo).setOnClickListener {
            sharePicture("SinaWeibo")
        }
        findView<TextView>(R.id.qq).setOnClickListener {
            sharePicture("QQ")
        }
        findView<ImageView>(R.id.close).setOnClickListener {
            finish()
        }
    }

    override fun needShowMediaControl() = false

    /**
     * Only a completed share has an effect: if the launching intent carried a non-empty type
     * extra, that type is reported to XuanwuTracker, while errors and cancels are ignored.
     */
    private var shareListener = object : PlatformActionListener {
        override fun onComplete(platform: Platform?, action: Int, hashMap: HashMap<String, Any>?) {
            val type = intent.getStringExtra("type")
            if (!type.isNullOrEmpty()) {
                XuanwuTracker.trackStartLearning(type)
            }
        }

        override fun onError(platform: Platform?, action: Int, throwable: Throwable?) {

        }

        override fun onCancel(platform: Platform?, action: Int) {

        }
    }

    private fun sharePicture(platform: String) {
        if (TextUtils.isEmpty(picPath)) {
            return
        }
        if (picPath!!.startsWith("http:") || picPath!!.startsWith("https:")) {
            shareImageFile(picPath, platform)
        } else {
            ShareManager.getInstance().share(
                    ShareOptions.ShareBuilder()
                            .setImagePath(picPath)
                            .setSite(getString(R.string.app_name))
                            .setPlatform(platform)
                            .setSilent(true)
                            .setPlatformActionListener(shareListener)
                            .builder()
            )
        }
        finish()
    }

    // Saves the picture to the camera directory.
    private fun savePicture() {
        // Returns without saving when canDownload reports false.
        if (!canDownload()) {
            return
        }
        val url = picPath
        // The name joins the camera directory, a fixed prefix and the current milliseconds, so
        // saves made in different milliseconds get distinct files.
        val savePath = StorageUtil.getCameraDir() + "我的邀请卡" + System.currentTimeMillis() + ".jpg"
        // Only starts the service; the download itself runs there, not in this activity.
        WeikeIntentService.startImageDownload(applicationContext, savePath, url, "com.calvonia.download.image")
    }

    /**
     * Only indexes 291 and 292 react: one shows a success toast that names the camera directory
     * label, the other a failure toast. All other events are ignored.
     */
    override fun onEvent(mainThreadEvent: TaggedValueSlot<*>) {
        when (mainThreadEvent.index) {
            291 -> {
                ToastUtil.showSuccess(this, getString(R.string.download_success_check_path, StorageUtil.getCameraDirLabel()))
            }
            292 -> {
                ToastUtil.showError(this, getString(R.string.download_failed))
            }
            else -> {
            }
        }
    }

    private fun shareImageFile(path: String?, platform: String) {
        if (TextUtils.isEmpty(path)) {
            return
        }
        // downloadOnly fetches the image into Glide's cache and returns the cached File, whose
        // path is then shared as a local image; a failed load only shows an error toast. Using the
        // application context keeps the request alive after sharePicture has finished this
        // activity.
        Glide.with(applicationContext).downloadOnly().load(path).into(object : SimpleTarget<File>() {
            override fun onLoadFailed(errorDrawable: Drawable?) {
                ToastUtil.showError(this@ShareCapturePicActivity, "保存图片失败，请稍后再分享")
            }

            override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                ShareManager.getInstance().share(
                        ShareOptions.ShareBuilder()
                                .setImagePath(resource.path)
                                .setSite(getString(R.string.app_name))
                                .setPlatform(platform)
                                .setSilent(true)
                                .setPlatformActionListener(shareListener)
                                .builder()
                )
            }
        })
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context?, path: String?, flags: Int): Intent {
            // Adds the caller's flags and stores the path under the "picPath" key that onCreate
            // reads.
            val intent = Intent(context, ShareCapturePicActivity::class.java)
            intent.addFlags(flags)
            intent.putExtra("picPath", path)
            return intent
        }

        @JvmStatic
        fun newIntent(context: Context?, path: String?, flags: Int, type: String): Intent {
            // Also sets the type extra that shareListener reports after a completed share.
            val intent = newIntent(context, path, flags)
            intent.putExtra("type", type)
            return intent
        }
    }
}
