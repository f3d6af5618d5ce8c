/*
 * Drives a recording screen's progress bar and percentage label, and uploads a finished recording.
 * The loop animation pulses the bar's alpha while the label stays at 0%. The progress animator
 * steps both views between two integers, and the delayed hide resets and hides them 1.5 seconds
 * later. The upload first requests a signature with the account id and file name, then passes the
 * key, path, signature and the caller's callback on to the upload client.
 */
package com.calvonia.record.utils

import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView
import com.calvonia.AppCache
import com.calvonia.base.util.EnvironmentUtil
import com.calvonia.network.ApiService
import com.calvonia.network.exception.ApiException
import com.calvonia.network.observer.ToastDialogObserver
import com.calvonia.record.model.UploadSign
import com.util.file.FileUtil
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import me.shetj.upload.d
import java.util.concurrent.TimeUnit

class ProgressAnimator {
    companion object {
        
        // 开启循环动画效果
        @JvmStatic
        fun startLoopAnimation(progressBar: ProgressBar, tvProgress: TextView): ValueAnimator {
            // Runs 0 to 1 and back every 400 ms until cancelled, because of INFINITE and REVERSE,
            // so the caller must cancel the returned animator. The bar is set to 100 first so the
            // pulse shows on a full bar.
            val animator = ValueAnimator.ofFloat(0f, 1f).apply {
                progressBar.progress = 100
                duration = 400
                repeatCount = ValueAnimator.INFINITE
                repeatMode = ValueAnimator.REVERSE
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener(AlphaUpdateListener(progressBar, tvProgress))
            }
            animator.start()
            return animator
        }
        
        /**
         * 创建进度动画器
         */
        @JvmStatic
        fun createProgressAnimator(progressBar: ProgressBar, tvProgress: TextView, from: Int, to: Int, duration: Int): ValueAnimator {
            // The animator is returned unstarted. With from 0, to 100 and duration 2000, the
            // symmetric accelerate-decelerate curve puts the label near 50% after one second.
            val animator = ValueAnimator.ofInt(from, to).apply {
                this.duration = duration.toLong()
                interpolator = AccelerateDecelerateInterpolator()
                addUpdateListener(PercentUpdateListener(progressBar, tvProgress))
            }
            return animator
        }
        
        /**
         * 延迟隐藏进度条
         */
        @JvmStatic
        fun hideProgressDelayed(progressBar: ProgressBar, tvProgress: TextView): Disposable? {
            // Emits once after 1500 ms on the main thread, because the consumer touches views.
            // Disposing the returned handle earlier leaves the views as they are.
            return Flowable.timer(1500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(HideProgressConsumer(progressBar, tvProgress))
        }

        /**
         * 上传录音文件
         */
        @JvmStatic
        @JvmOverloads
        fun uploadRecording(context: Context, filePath: String, callback: d<String>?) {
            // The account id serves as the namespace and also prefixes the file name, joined by an
            // underscore.
            val userId = AppCache.getAccount().id.toString()
            val params = HashMap<String, Any?>().apply {
                this["class"] = "lecture"
                this["filename"] = userId + "_" + FileUtil.getFileName(filePath)
                this["namespace"] = userId
                this["state"] = "{ \"fr\":\"record_audio\"}"
            }
            // The observer receives the signature on an io thread, so the upload is started off
            // the main thread.
            ApiService.getInstance().getUploadSign(params)
                .observeOn(Schedulers.io())
                .subscribe(UploadSignObserver(callback, context, filePath, context))
        }

        /**
         * 上传签名观察者
         */
        private class UploadSignObserver(
            private val callback: d<String>?,
            private val context: Context,
            private val filePath: String,
            toastViewRef: Context
        ) : ToastDialogObserver<UploadSign>(toastViewRef) {
            
            /**
             * A nonzero code stops here and passes the server message with -1 to b. On code 0 the
             * signed url goes to a, and the same callback is then handed to the uploader.
             */
            override fun onResult(sign: UploadSign) {
                if (sign.code != 0) {
                    callback?.b(sign.msg, -1)
                    return
                }
                callback?.a(sign.url)
                me.shetj.upload.a.a(context)
                    .a(EnvironmentUtil.isDebugEnvironment())
                    .a(sign.key, filePath, sign.signature, callback)
            }
            
            /**
             * Gives the same -1 as the nonzero-code path, with a message that may be null.
             */
            override fun onFailure(e: ApiException?) {
                callback?.b(e?.message, -1)
            }
        }

        /**
         * 透明度更新监听器
         */
        private class AlphaUpdateListener(
            private val progressBar: ProgressBar,
            private val tvProgress: TextView
        ) : ValueAnimator.AnimatorUpdateListener {
            
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val alpha = animation.animatedValue as Float
                progressBar.alpha = alpha
                tvProgress.visibility = View.VISIBLE
                tvProgress.text = "0%"
            }
        }

        /**
         * 百分比更新监听器
         */
        private class PercentUpdateListener(
            private val progressBar: ProgressBar,
            private val tvProgress: TextView
        ) : ValueAnimator.AnimatorUpdateListener {
            
            /**
             * Casts to Int, so it suits only the ofInt animator; a value of 37 shows as 37%. Both
             * views are made visible on every frame, which undoes an earlier hide.
             */
            override fun onAnimationUpdate(animation: ValueAnimator) {
                val progress = animation.animatedValue as Int
                progressBar.progress = progress
                progressBar.visibility = View.VISIBLE
                tvProgress.visibility = View.VISIBLE
                tvProgress.text = String.format("%s%%", progress.toString())
            }
        }

        /**
         * 隐藏进度条回调
         */
        private class HideProgressConsumer(
            private val progressBar: ProgressBar,
            private val tvProgress: TextView
        ) : Consumer<Long> {
            
            /**
             * Resets the bar to 0 and the label to 0% so the next show starts from zero; t is
             * ignored.
             */
            override fun accept(t: Long) {
                progressBar.progress = 0
                progressBar.visibility = View.GONE
                tvProgress.text = "0%"
                tvProgress.visibility = View.GONE
            }
        }
    }
}
