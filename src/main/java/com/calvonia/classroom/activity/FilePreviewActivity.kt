/*
 * Shows a remote file named by the url, name and ext extras, either from a copy already in the
 * public Download folder or after downloading it. When no copy exists, FileDownloader saves the
 * file to a per-URL cache path, then an io-thread task copies it into Download/<packageName>/ and
 * previews it. Text files are streamed into a TextView in screen-sized chunks through a Flowable
 * whose Subscription is kept in a field, so that scrolling to the bottom can pull more. Any other
 * file is handed to an external viewer, and the activity then finishes.
 */
package com.calvonia.classroom.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.support.constraint.Group
import android.support.v4.content.FileProvider
import android.support.v4.widget.ContentLoadingProgressBar
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.TextView
import com.liulishuo.filedownloader.BaseDownloadTask
import com.liulishuo.filedownloader.FileDownloader
import com.calvonia.R
import com.calvonia.base.activity.BaseActivity
import com.calvonia.cache.base.DownloadTaskListener
import com.calvonia.network.download.UserAgent
import com.calvonia.record.utils.LizhiStorageUtils
import com.calvonia.util.PathStringHelper
import com.calvonia.widget.view.CustomScrollView
import com.util.display.ScreenUtil
import com.util.file.FileUtil
import com.util.log.LogUtil
import com.util.string.StringEncoder
import com.util.toast.ToastUtil
import com.widget.popupwindow.TipPopupWindow
import com.widget.toolbar.ToolbarConfig
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Subscription
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream

class FilePreviewActivity : BaseActivity() {

    companion object {

        const val REQUEST_CODE = 18

        /**
         * The url extra is required by onCreate, name sets both the toolbar title and the saved
         * file name, and ext sets the cache file suffix.
         */
        fun start(context: Context, url: String?, name: String?, ext: String?) {
            val intent = Intent(context, FilePreviewActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("name", name)
            intent.putExtra("ext", ext)
            context.startActivity(intent)
        }
    }

    /**
     * Kept so that onDestroy can pause a transfer that is still running.
     */
    private var downloadTask: BaseDownloadTask? = null
    private var cachePath: String? = null
    /**
     * Set in onSubscribe and used by the scroll listener and by doOnNext, which pull and cancel
     * chunks as backpressure requests.
     */
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_preview)

        // When the intent is absent or its url is empty, only the error toast is shown and no
        // download starts.
        intent?.takeIf { PathStringHelper.isNotEmpty(it.getStringExtra("url")) }
                ?.run {
                    initViews()
                    if (canDownloadCached()) {
                        buildDownloadPath()?.let { previewDoc(it) }
                    } else {
                        startDownload(getStringExtra("url"))
                    }
                }
                ?: ToastUtil.showError(this, "文件链接不存在")
    }

    override fun onResume() {
        super.onResume()
        invalidateOptionsMenu()
    }

    override fun needShowMediaControl(): Boolean {
        return false
    }

    @SuppressLint("SetTextI18n", "CheckResult")
    private fun previewDoc(filePath: String) {
        // Hides the loading tips that initViews showed, because content is about to appear.
        findViewById<Group>(R.id.group_tips).visibility = View.GONE

        when {
            // The match is case-sensitive, so only names ending in txt or TXT are read inline,
            // while a name such as a.Txt goes to an external app.
            filePath.endsWith("txt") || filePath.endsWith("TXT") -> {
                val file = File(filePath)
                val reader = FileInputStream(file).bufferedReader()
                val scrollView = findViewById<CustomScrollView?>(R.id.sv_content)
                // Request the next chunk once the reader has scrolled to the bottom
                scrollView?.scrollChangeListener = { _, _, _, _ ->
                    if (findViewById<CustomScrollView?>(R.id.sv_content)?.canScrollVertically(1) == false) {
                        (findViewById<TextView?>(R.id.tv_content))?.setTextIsSelectable(false)
                        subscription?.request(2)
                    }
                }

                val paint = Paint()
                paint.textSize = findViewById<TextView?>(R.id.tv_content)?.textSize
                        ?: ScreenUtil.sp2px(14f).toFloat()
                // The width of one "a" at the TextView's text size stands in for the average
                // character width.
                val textWidth = paint.measureText("a")

                findViewById<CustomScrollView?>(R.id.sv_content)?.visibility = View.VISIBLE

                // Rows times columns, doubled plus one. For example, a height of 1680 divided by a
                // 14sp value of 42 gives 40 rows, and a width of 1080 divided by a 20px character
                // gives 54 columns, so 40 × 54 × 2 + 1 = 4321 chars per read.
                val charMaxCount = ((ScreenUtil.screenHeight / (ScreenUtil.sp2px(14f))) * (ScreenUtil.screenWidth / textWidth)).toInt() * 2 + 1
                // One buffer is shared by every read, and ChunkJoiner copies it into a String
                // before the next read refills it.
                val chars = CharArray(charMaxCount)
                // Each emitted index triggers one read, and file.length() in bytes bounds the
                // reads needed, since every read before end of file returns at least one char.
                val disposable = Flowable.rangeLong(0L, file.length())
                        .map(ChunkReader(reader, chars))
                        .map(ChunkJoiner(chars))
                        .doFinally { reader.close() }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext {
                            if (it.first == null || it.first != -1) {
                                LogUtil.info("FilePreviewActivity::previewDoc", "add")
                                findViewById<TextView?>(R.id.tv_content)?.append(it.second)
                            }

                            // A count of -1 is end of file. Cancelling stops the rest of the
                            // range, and doFinally then closes the reader.
                            if (it.first == -1) {
                                subscription?.cancel()
                                LogUtil.info("FilePreviewActivity::previewDoc", "finish")
                            }
                        }
                        .doOnError {
                            it.printStackTrace()
                            ToastUtil.showError(this, "加载错误")
                        }
                        .subscribe({}, {}, {}, {
                            subscription = it
                            it.request(1)
                        })

                compositeDisposable.add(disposable)
            }

            else -> {
                openWithOtherApp(filePath)
            }
        }
    }

    private fun openWithOtherApp(path: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        val file = File(path)
        val extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString())
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)//获取文件的MimeType
        // From Android N on, the file is exposed as a content Uri through the FileProvider
        // authority, with the file Uri used on older versions.
        val uri = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            Uri.fromFile(file)
        } else {
            FileProvider.getUriForFile(this, "com.calvonia.fileprovider", file)
        }

        if (extension.equals("", ignoreCase = true) || mime == null) {
            intent.setDataAndType(uri, "text/*")
        } else {
            intent.setDataAndType(uri, mime)
        }
        // Lets the receiving app read the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            // When no activity resolves the intent, the user is only told where the file was
            // saved.
            val componentName = packageManager.queryIntentActivities(intent, 0)
            if (componentName.isEmpty()) {
                ToastUtil.showSuccess(this, "没有安装任何文档阅读软件，已将文档保存到系统下载目录：Downloads/com.calvonia/")
            } else {
                startActivity(Intent.createChooser(intent, "选择一个程序以打开文档:"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ToastUtil.showSuccess(this, "没有安装任何文档阅读软件，已将文档保存到系统下载目录：Downloads/com.calvonia/")
        } finally {
            // The activity closes after every branch, whether a chooser opened or an error
            // occurred.
            finish()
        }
    }

    /**
     * Posts to the main thread because it is called from the io scheduler. A blank path shows a
     * saving tip, and otherwise an info tip with the file name is shown for 1500.
     */
    private fun showSavedTip(savedPath: String?) {
        AndroidSchedulers.mainThread().scheduleDirect {
            if (savedPath.isNullOrBlank()) {
                showTipMessage(TipPopupWindow.Tip.SUCCESS, "正在保存")
            } else {
                val fileName = FileUtil.getFileName(savedPath)
                showTipMessage(
                        TipPopupWindow.Tip.INFO, "已保存到系统下载目录\nDownload/com.calvonia/$fileName", 1500)
            }
        }
    }

    /**
     * The index from the range is ignored. Each call reads up to buffer.size chars and returns the
     * count, or -1 at end of file.
     */
    private class ChunkReader(private val reader: BufferedReader, private val buffer: CharArray) : Function<Long, Int> {
        override fun apply(t: Long): Int {
            return reader.read(buffer)
        }
    }

    private class ChunkJoiner(private val buffer: CharArray) : Function<Int, Pair<Int, String>> {
        override fun apply(charsRead: Int): Pair<Int, String> {
            // Only the characters filled by the last read are valid
            return Pair(charsRead, String(buffer, 0, maxOf(charsRead, 0)))
        }
    }

    private fun initViews() {
        setupToolbar()
        // Shows the loading tips while the download runs.
        findViewById<Group>(R.id.group_tips).visibility = View.VISIBLE
    }

    private fun setupToolbar() {
        val config = ToolbarConfig()
        // Falls back to 预览 when no name was passed.
        config.title = intent?.getStringExtra("name") ?: "预览"
        config.showBackBtn = true
        setToolBar(R.id.toolbar, config)
    }

    private fun startDownload(url: String) {
        val path = buildCachePath()

        // Downloads into the cache path, retrying up to 5 times, with progress callbacks at least
        // 100 apart.
        downloadTask = FileDownloader.getImpl().create(url)
                .setPath(path)
                .setAutoRetryTimes(5)
                .setCallbackProgressMinInterval(100)
                .setListener(object : DownloadTaskListener() {

                    override fun progress(task: BaseDownloadTask?, soFarBytes: Int, totalBytes: Int) {
                        super.progress(task, soFarBytes, totalBytes)
                        AndroidSchedulers.mainThread().scheduleDirect(Runnable {
                            // The check skips an unknown or zero total. For example, 512 of 2048
                            // bytes gives 25.0, which is shown as "25% ".
                            if (totalBytes > 0) {
                                findViewById<TextView?>(R.id.tv_progress)?.text = (soFarBytes.toFloat() / totalBytes * 100).toInt().toString() + "% "
                            }
                        })
                    }

                    override fun error(task: BaseDownloadTask?, e: Throwable?) {
                        super.error(task, e)
                        findViewById<Group?>(R.id.group_tips)?.visibility = View.VISIBLE
                        findViewById<ContentLoadingProgressBar?>(R.id.cpb_loading)?.hide()
                        findViewById<TextView?>(R.id.tv_progress)?.visibility = View.INVISIBLE
                        findViewById<TextView?>(R.id.tv_tips)?.text = "加载失败，请稍后重试" + e?.message
                    }

                    override fun completed(task: BaseDownloadTask?) {
                        super.completed(task)
                        when {
                            // When canDownload() passes, the cache file is copied into the
                            // Download folder off the main thread.
                            canDownload() -> {

                                val file = File(task?.targetFilePath)
                                val subscribe = Schedulers.io().scheduleDirect {
                                    val downloadPath = buildDownloadPath()

                                    // When a file is already there, only the saved tip is shown
                                    // and no preview starts.
                                    if (File(downloadPath).exists()) {
                                        showSavedTip(downloadPath)
                                    } else {
                                        // The existence check matters because copyTo without
                                        // overwrite throws if the target exists. The preview then
                                        // runs back on the UI thread.
                                        file.copyTo(File(downloadPath))
                                        runOnUiThread {
                                            previewDoc(downloadPath)
                                            showSavedTip(downloadPath)
                                        }
                                    }
                                }

                                compositeDisposable.add(subscribe)
                            }

                            else -> {
                                ToastUtil.showWarning(this@FilePreviewActivity, "请授予存储权限，否则将无法预览文件")
                            }
                        }

                    }
                })
                .addHeader("Referer", "https://m.app.example")
                .addHeader("User-Agent", UserAgent.USER_AGENT)

        downloadTask?.start()
    }

    /**
     * True only when canDownload() passes and the target file already exists in the Download
     * folder.
     */
    private fun canDownloadCached(): Boolean {
        if (canDownload()) {
            val path = buildDownloadPath()
            return File(path).exists()
        }
        return false
    }

    private fun buildCachePath(): String {
        // The cache file name is the encoded URL plus the ext extra, so different URLs map to
        // different cache files. The result is also stored in cachePath.
        val suffix = "." + intent?.getStringExtra("ext")
        val url = intent?.getStringExtra("url") ?: ""
        val name = StringEncoder.encode(url) + suffix
        cachePath = LizhiStorageUtils.getIndividualCacheDirectory(this).absolutePath + "/" + name
        return LizhiStorageUtils.getIndividualCacheDirectory(this).absolutePath + "/" + name
    }

    private fun buildDownloadPath(): String {
        val path = StringBuilder()

        return path.run {
            append(Environment.getExternalStorageDirectory().absolutePath)
            append("/Download/")
            append(packageName)
            append('/')
            // Only the last path segment of the name is kept. For example, docs/plan.txt becomes
            // <external storage>/Download/<packageName>/plan.txt.
            append(File(intent?.getStringExtra("name").toString()).name)
        }.toString().also {
            LogUtil.info("FilePreviewActivity::generateDownloadName", "path = $it")
        }
    }

    override fun onDestroy() {
        // Pauses any running transfer before the activity is torn down.
        downloadTask?.pause()
        super.onDestroy()
    }
}
