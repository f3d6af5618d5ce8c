/*
 * Android helpers shared across the app: a pooled Message wrapper, clipboard copy with a toast,
 * one-side compound drawables for TextView, and image downloads through FileDownloader.
 * downloadImage builds its file path from getDownloadPath plus an extension guessed from the URL.
 * It then reports integer percent progress, the saved path on completion, or a bare error signal.
 * Audio file paths and a small power-of-three table round it out.
 */
@file:JvmName("AppUtilsKt")

package com.calvonia.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Message
import android.support.annotation.DrawableRes
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.widget.TextView
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloader
import com.liulishuo.filedownloader.util.FileDownloadUtils
import com.calvonia.AppCache
import com.calvonia.R
import com.calvonia.cache.base.DownloadTaskListener
import com.calvonia.network.download.UserAgent
import com.util.storage.DirTypes
import com.util.storage.StorageUtil
import com.util.string.StringEncoder
import com.util.toast.ToastUtil
import java.io.File

/**
 * The Message comes from the system pool, and the receiver itself goes in obj, so any value can be
 * posted to a Handler.
 */
fun <T> T.toMessage(what: Int = 1): Message =
        Message.obtain().also {
            it.what = what
            it.obj = this
        }

/**
 * 剪贴板复制文本
 */
fun Context.copyText(info: String) {
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.primaryClip = ClipData.newPlainText("Label", info)
    ToastUtil.showSuccess(this, getString(R.string.copy_2_pasteboard))
}


/**
 * transfer drawable to text view
 */
@JvmName("setCompoundDrawable")
fun TextView.setDrawable(@DrawableRes drawableRes: Int, position: Int) {
    context.let {
        ContextCompat.getDrawable(it, drawableRes)?.apply {
            // setCompoundDrawables draws the drawable at its current bounds, so they must be set
            // first.
            this.setBounds(0, 0, this.minimumWidth, this.minimumHeight)
            // 1 to 4 mean left, top, right and bottom; any other value changes nothing.
            when (position) {
                1 -> this@setDrawable.setCompoundDrawables(this, null, null, null)
                2 -> this@setDrawable.setCompoundDrawables(null, this, null, null)
                3 -> this@setDrawable.setCompoundDrawables(null, null, this, null)
                4 -> this@setDrawable.setCompoundDrawables(null, null, null, this)
            }
        }
    }
}

fun downloadImage(
        url: String,
        progressCallback: ((Int) -> Unit)? = null,
        completeCallback: ((String) -> Unit)? = null,
        errorCallback: (() -> Unit)? = null
) {
    // The first match wins, so a URL holding both .jpg and .png gets .jpg.
    val suffix =
            when {
                url.contains(".jpg", true) -> ".jpg"
                url.contains(".png", true) -> ".png"
                url.contains(".gif",true) -> ".gif"
                url.contains(".bmp", true) -> ".bmp"
                else -> ".png"
            }
    val path = getDownloadPath(url) + suffix
    FileDownloader.getImpl().create(url)
            .setPath(path)
            .setAutoRetryTimes(5)
            .setCallbackProgressMinInterval(100)
            .setListener(object : DownloadTaskListener() {
                override fun progress(task: BaseDownloadTask?, sofar: Int, total: Int) {
                    super.progress(task, sofar, total)
                    // The percent is an integer: 512 of 2048 gives 51200 / 2048 = 25.
                    progressCallback?.invoke(sofar * 100 / total)
                }

                override fun error(task: BaseDownloadTask?, e: Throwable?) {
                    super.error(task, e)
                    errorCallback?.invoke()
                }

                override fun completed(task: BaseDownloadTask?) {
                    super.completed(task)
                    completeCallback?.invoke(path)
                }
            })
            .addHeader("Referer", "https://m.course.example")
            .addHeader("User-Agent", UserAgent.USER_AGENT)
            .start()
}

/**
 * Files go under the library's default root in a .download folder, with a name built from a dot,
 * the account id and a name generated from the URL, so each account keeps separate files.
 */
fun getDownloadPath(url: String): String? =
        if (TextUtils.isEmpty(url)) null
        else
            FileDownloadUtils.getDefaultSaveRootPath() + File.separator + ".download" + File.separator + "." +
            AppCache.getAccount().id + FileDownloadUtils.generateFileName(url)

/**
 * Chapter 3 with id 7 gives <audio dir>/3/ followed by the encoded form of "7.mp3".
 */
fun getAudioPath(chapterId: Int, id: Int): String =
        "${StorageUtil.getDirPath(DirTypes.AUDIO)}${File.separator}$chapterId${File.separator}${StringEncoder.encode("$id.mp3")}"

/**
 * Returns 3 raised to the receiver for 0 through 7, so 2 gives 9; any other value, negatives
 * included, gives 10000.
 */
fun Int.powerOfThree(): Int {
    return when (this + 1) {
        1 -> 1
        2 -> 3
        3 -> 9
        4 -> 27
        5 -> 81
        6 -> 243
        7 -> 729
        8 -> 2187
        else -> 10000
    }
}

/** Plain-call forms: copyText(context, text), toMessage(obj, what). */
@JvmName("copyTextTo")
fun copyText(context: Context, info: String) = context.copyText(info)

@JvmName("toMessageOf")
fun <T> toMessage(obj: T, what: Int): Message = obj.toMessage(what)
