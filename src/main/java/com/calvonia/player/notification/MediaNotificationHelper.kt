/*
 * Builds and posts the single system notification for background audio, choosing its look from
 * BgPlayerHelper's current model and playback state. showMediaNotification and
 * createMediaNotification turn that state into a type code. showNotificationType posts a
 * notification at once, then loads the cover with Glide and posts again through ImageLoadListener,
 * with or without the bitmap. notifyNotificationType sends type 4 to the generic launcher
 * notification and every other type to the custom media layout. postNotification and
 * cancelNotification share one fixed id, so each post replaces the previous notification and
 * cancel removes it.
 */
package com.calvonia.player.notification

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.support.v4.app.NotificationCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.RemoteViews
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.calvonia.R
import com.calvonia.WeikeApplicationLike
import com.calvonia.player.BgPlayerHelper
import com.calvonia.player.model.BgPlayerModel
import com.util.display.ScreenUtil
import com.util.log.LogUtil
import jp.wasabeef.glide.transformations.RoundedCornersTransformation

// type: 1/11 播放中, 2 加载中, 3/33 暂停, 4 无可播放内容
object MediaNotificationHelper {

    /**
     * The object itself, for the Java callers that write MediaNotificationHelper.instance.
     */
    @JvmField
    val instance = this

    @SuppressLint("ObsoleteSdkInt")
    fun showMediaNotification(context: Context) {
        // State is checked in priority order: playing wins over a pending download for the current
        // message, and anything else is shown as paused (type 3).
        if (BgPlayerHelper.getInstance().isPlaying()) {
            showNotificationType(context, 1)
        } else if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
            showNotificationType(context, 2)
        } else {
            showNotificationType(context, 3)
        }
    }

    /**
     * 显示系统通知栏
     */
    @SuppressLint("ObsoleteSdkInt")
    fun showNotificationType(context: Context, type: Int) {
        val audioModel: BgPlayerModel? = BgPlayerHelper.getInstance().getCurrentModel()
        // With no current model, the generic notification is posted and no cover is requested.
        if (audioModel == null) {
            notifyNotificationType(context, 4, null)
            return
        }
        // Posting before the image request gives an immediate notification with the layout's
        // default cover; the Glide callback later rebuilds it with the same type and reposts it
        // under the same id.
        notifyNotificationType(context, type, null)
        // submit() loads in the background into a 78x44 dp bitmap with 3 dp rounded corners, and
        // the returned future is ignored, so the result arrives only through the listener.
        Glide.with(context)
                .asBitmap()
                .load(audioModel.cover)
                .apply(
                        RequestOptions.bitmapTransform(
                                RoundedCornersTransformation(
                                        ScreenUtil.dp2px(3f),
                                        0
                                )
                        )
                )
                .listener(ImageLoadListener(context, type))
                .submit(ScreenUtil.dp2px(78f), ScreenUtil.dp2px(44f))
    }

    /**
     * 根据播放状态设置 Notification的播放按钮
     */
    @SuppressLint("ObsoleteSdkInt")
    fun notifyNotificationType(
            context: Context,
            type: Int,
            bitmap: Bitmap?
    ) {
        LogUtil.info("MusicNotification", "notify ：type = $type ")
        // Type 4 ignores the bitmap; for any other value a non-null bitmap becomes the cover.
        val notification =
                if (type != 4) {
                    buildMediaNotification(context, bitmap, type)
                } else {
                    createDefaultNotification(context)
                }
        postNotification(context, notification)
    }

    /**
     * Builds the notification for the current state without posting it, using the same precedence
     * as showMediaNotification and no cover; a missing model yields the generic notification.
     */
    fun createMediaNotification(context: Context): Notification {
        LogUtil.info("MusicNotification", "createBgNotif2")
        val audioModel: BgPlayerModel? = BgPlayerHelper.getInstance().getCurrentModel()
        return if (audioModel == null) {
            createDefaultNotification(context)
        } else if (BgPlayerHelper.getInstance().isPlaying()) {
            buildMediaNotification(context, null, 1)
        } else if (BgPlayerHelper.getInstance().hasDownloadTask(BgPlayerHelper.getInstance().getCurrentMessageId())) {
            buildMediaNotification(context, null, 2)
        } else {
            buildMediaNotification(context, null, 3)
        }
    }


    /**
     * 构建默认Notification通知栏
     */
    fun createDefaultNotification(context: Context): Notification {
        // Everything below except this lookup uses WeikeApplicationLike.getContext() rather than
        // the context argument.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)

        // 点击通知则进入程序界面
        val pendingIntent = PendingIntent.getActivity(
                WeikeApplicationLike.getContext(),
                0,
                launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The channel is registered on every build; on Android O and later, recreating an existing
        // channel only updates its name and description.
        return NotificationCompat.Builder(WeikeApplicationLike.getContext(), ensureNotificationChannel(WeikeApplicationLike.getContext()))
            .setSound(null)
            .setLargeIcon(
                    BitmapFactory.decodeResource(
                            WeikeApplicationLike.getContext().resources,
                            R.mipmap.edu_logo
                    )
            )
            .setDefaults(8)
            .setOngoing(true)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentTitle(
                    "晨光课堂"
            )
            .setContentText("十年树木，百年树人")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.edu_logo)
            .build()
    }

    private fun buildMediaNotification(
            context: Context,
            bitmap: Bitmap?,
            type: Int
    ): Notification {
        // The model is read again here, so the title shows the current track even when the type
        // was chosen before an image load finished.
        val audioModel: BgPlayerModel? = BgPlayerHelper.getInstance().getCurrentModel()

        // 定制 用于RemoteViews展示的View
        val remoteViews: RemoteViews? = createRemoteViews(context)

        // 更新 NotificationImageView
        if (bitmap != null && remoteViews != null) {
            remoteViews.setImageViewBitmap(R.id.iv_lecture, bitmap)
        }

        // Notification 点击的 Intent
        val openIntent = Intent("com.calvonia.player.receiver.MediaControlReceiver.open")
        // Setting the component makes each broadcast explicit and addressed to
        // MediaControlReceiver; the three intents differ only in their action.
        openIntent.component = ComponentName("com.calvonia", "com.calvonia.player.receiver.MediaControlReceiver")

        // Request code 0 is shared with clearPending, but PendingIntents are also matched by
        // action, so the open and clear intents stay distinct.
        val openPending = PendingIntent.getBroadcast(context, 0, openIntent, 0)

        // Each of these while loops runs its body at most once and serves only as a null check on
        // remoteViews.
        while (remoteViews != null) {
            remoteViews.setOnClickPendingIntent(R.id.iv_lecture, openPending)
            break
        }

        while (remoteViews != null) {
            remoteViews.setOnClickPendingIntent(R.id.tv_title_edit, openPending)
            break
        }

        // RemotViews Play button
        val playIntent = Intent("com.calvonia.player.receiver.MediaControlReceiver.play")
        playIntent.component = ComponentName("com.calvonia", "com.calvonia.player.receiver.MediaControlReceiver")
        // The same play broadcast is sent whether the icon currently shows play or pause.
        val playPending = PendingIntent.getBroadcast(context, 1, playIntent, 0)

        while (remoteViews != null) {
            remoteViews.setOnClickPendingIntent(R.id.audioBtnLayout, playPending)
            break
        }

        // Without a model, the title keeps the layout's default text.
        while (remoteViews != null && audioModel != null) {
            remoteViews.setTextViewText(
                    R.id.tv_title_edit, audioModel.lectureName
            )
            break
        }

        // 删除按钮的 Intent
        val clearIntent = Intent("com.calvonia.player.receiver.MediaControlReceiver.clear")
        clearIntent.component =
                ComponentName("com.calvonia", "com.calvonia.player.receiver.MediaControlReceiver")
        val clearPending = PendingIntent.getBroadcast(context, 0, clearIntent, 0)

        while (remoteViews != null) {
            remoteViews.setOnClickPendingIntent(R.id.iv_del, clearPending)
            break
        }

        // Types 1/11 show the pause icon, 3/33 show the play icon and 2 shows the loading view;
        // any other value leaves iv_play and audioLoading as the layout defines them.
        when (type) {
            1, 11 -> {
                LogUtil.info("MusicNotification", "isPlaying")
                updateLoadingState(remoteViews, false)
                while (remoteViews != null) {
                    remoteViews.setImageViewResource(
                            R.id.iv_play,
                            R.drawable.ic_media_control_pause
                    )
                    break
                }
            }
            3, 33 -> {
                LogUtil.info("MusicNotification", "pause")
                updateLoadingState(remoteViews, false)
                while (remoteViews != null) {
                    remoteViews.setImageViewResource(
                            R.id.iv_play,
                            R.drawable.ic_media_control_play
                    )
                    break
                }
            }
            2 -> updateLoadingState(remoteViews, true)
        }

        // The same RemoteViews serves as both the collapsed and the expanded content; the sound,
        // vibration and priority set here apply only below Android O, where there are no channels.
        return NotificationCompat.Builder(context, ensureNotificationChannel(context))
                .setSmallIcon(R.mipmap.edu_logo)
                .setOngoing(false)
                .setShowWhen(false)
                .setContentIntent(openPending)
                .setContent(remoteViews)
                .setSound(null)
                .setDefaults(8)
                .setVibrate(longArrayOf(0))
                .setCustomBigContentView(remoteViews)
                .setColor(ContextCompat.getColor(context.applicationContext, R.color.colorPrimary))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build()
    }

    /**
     * Makes exactly one of the play icon and the loading indicator visible: true shows
     * audioLoading, false shows iv_play, and a null remoteViews changes nothing.
     */
    private fun updateLoadingState(remoteViews: RemoteViews?, loading: Boolean) {
        if (loading) {
            while (remoteViews != null) {
                remoteViews.setViewVisibility(R.id.iv_play, View.GONE)
                break
            }
            while (remoteViews != null) {
                remoteViews.setViewVisibility(R.id.audioLoading, View.VISIBLE)
                break
            }
        } else {
            while (remoteViews != null) {
                remoteViews.setViewVisibility(R.id.iv_play, View.VISIBLE)
                break
            }
            while (remoteViews != null) {
                remoteViews.setViewVisibility(R.id.audioLoading, View.GONE)
                break
            }
        }
    }

    /**
     * A new RemoteViews is built on each call, so no view state carries over from the previous
     * notification.
     */
    private fun createRemoteViews(context: Context): RemoteViews {
        return RemoteViews(
                context.packageName,
                R.layout.notification_globla_media_control_layout
        )
    }

    fun postNotification(
            context: Context,
            notification: Notification
    ) {
        // String.hashCode is deterministic, so this id is the same on every call and matches the
        // one used in cancelNotification.
        NotificationManagerCompat.from(context)
                .notify("后台播放器".hashCode(), notification)
    }

    fun cancelNotification(context: Context) {
        NotificationManagerCompat.from(context)
                .cancel("后台播放器".hashCode())
    }

    /**
     * Reposts the notification with the type captured when the load started, not the player state
     * at the moment the load completes.
     */
    class ImageLoadListener(private val context: Context, private val type: Int) :
        RequestListener<Bitmap> {

        override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
        ): Boolean {
            // On failure the notification is rebuilt without a cover, keeping the layout's default
            // image.
            MediaNotificationHelper.notifyNotificationType(context, type, null)
            // Returning true marks the result as handled, so Glide does not pass it on to the
            // target.
            return true
        }

        override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
        ): Boolean {
            MediaNotificationHelper.notifyNotificationType(context, type, resource)
            return true
        }
    }


    /**
     * Returns the channel id for the builders; below Android O the empty id is ignored by
     * NotificationCompat.
     */
    private fun ensureNotificationChannel(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // LOW importance with sound, vibration and lights off keeps the frequent reposts
            // silent, and VISIBILITY_PUBLIC shows the full content on the lock screen.
            val mChannel =
                    NotificationChannel("十方教育", "晨光课堂", NotificationManager.IMPORTANCE_LOW);
            mChannel.enableVibration(false)
            mChannel.enableLights(false)
            mChannel.setDescription("晨光课堂");

            mChannel.setVibrationPattern(longArrayOf(0));
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setSound(null, null)

            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                    mChannel
            )
            return "十方教育"
        } else
            return ""
    }
}
