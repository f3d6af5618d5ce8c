/*
 * A FileDownloader notification listener, tied to the FileDownloadHolder singleton, that gives
 * each task a CacheNotificationItem with a fixed title and text. Each item builds an ongoing,
 * minimum-priority notification without sound, and on Android O and later it first registers the
 * channel it posts to. Every item posts and cancels under the same id, 10021, so tasks running at
 * the same time share one system notification.
 */
package com.calvonia.cache.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationListener;
import com.calvonia.R;
import com.calvonia.WeikeApplicationLike;

public class CacheNotificationHelper extends FileDownloadNotificationListener {

    public CacheNotificationHelper() {
        super(FileDownloadHolder.Companion.getInstance());
    }

    @Override
    protected BaseNotificationItem create(BaseDownloadTask task) {
        // Only the id differs between items. The title and text are the same for every task.
        return new CacheNotificationItem(task.getId(), "示例学堂", "正在缓存音视频...");
    }

    public static class CacheNotificationItem extends BaseNotificationItem {

        NotificationCompat.Builder builder;

        public CacheNotificationItem(int id, String title, String desc) {
            super(id, title, desc);

            // The channel id comes from ensureChannel and is null below Android O.
            builder = new NotificationCompat.Builder(WeikeApplicationLike.getContext(), ensureChannel(WeikeApplicationLike.getContext()));
            builder.setOngoing(true)
                    .setSound((Uri) null)
                    .setDefaults(8)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentTitle(getTitle())
                    .setContentText(desc)
                    .setSmallIcon(R.mipmap.logo);
        }

        String ensureChannel(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = "十方教育音频缓存";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // Here the channel's id is the same string as its display name. On Android,
                // creating a channel with an id that already exists does not change the user's
                // settings for it.
                NotificationChannel mChannel = new NotificationChannel(name, "示例学堂音视频下载", importance);
                mChannel.setDescription("示例学堂音视频下载通知，用于告知用户下载进度和状态");
                mChannel.enableVibration(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.setSound(null, null);
                mChannel.enableLights(false);
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
                return name;
            }
            // Below Android O there are no channels, so null is returned.
            return null;
        }

        @Override
        public void show(boolean hasSubItem, int completedCount, boolean connected) {
            // The arguments are ignored. Each call reposts the current title and description.
            String content = getDesc();
            builder.setContentTitle(getTitle()).setContentText(content);
            getManager().notify(10021, builder.build());
        }

        @Override
        public void cancel() {
            super.cancel();
            // After the base cancel, the shared notification 10021 is also removed.
            getManager().cancel(10021);
        }
    }
}
