/*
 * Receives FileDownloader callbacks for tasks started from the adapter, keeps DownloadManager's
 * records in step, and redraws the row that started each task. The row is the task's tag.
 * getHolder discards it when the holder has since been rebound to another id, so a reused row does
 * not show another task's progress. The paused, error and completed callbacks remove the task from
 * the manager, and completed also stores the completed state. The first progress callback for an
 * entry whose size is still 0 saves the total size. Each override calls the base first, so the
 * base class keeps its notification items up to date.
 */
package com.calvonia.cache.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.notification.BaseNotificationItem;
import com.liulishuo.filedownloader.notification.FileDownloadNotificationListener;
import com.calvonia.R;
import com.calvonia.WeikeApplicationLike;
import com.calvonia.cache.activity.DownloadingActivity;
import com.calvonia.cache.adapter.TaskItemViewHolder;
import com.calvonia.cache.model.DownloadInfo;

public class DownloadTaskListener extends FileDownloadNotificationListener {

    public DownloadTaskListener() {
        super(FileDownloadHolder.Companion.getInstance());
    }

    @Override
    protected BaseNotificationItem create(BaseDownloadTask task) {
        return new DownloadingNotificationItem(task.getId(), "示例学堂", "正在缓存音视频...");
    }

    /**
     * Returns the row only if it still follows this task. For example, if the holder now carries
     * id 7 and a callback arrives for task 5, null is returned and the callback does not touch the
     * row.
     */
    private TaskItemViewHolder getHolder(BaseDownloadTask task) {
        TaskItemViewHolder holder = (TaskItemViewHolder) task.getTag();
        if (holder == null) {
            return null;
        }

        if (holder.downloadId != task.getId()) {
            return null;
        }

        return holder;
    }

    @Override
    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        super.pending(task, soFarBytes, totalBytes);

        TaskItemViewHolder holder = getHolder(task);
        if (holder == null) {
            return;
        }

        // The literal 1 selects the pending case of showDownloading, and the pending label is then
        // set again.
        holder.showDownloading(1, soFarBytes, totalBytes, task.getSpeed());
        holder.setText(R.id.task_status_tv, R.string.cache_status_pending);
    }

    @Override
    protected void started(BaseDownloadTask task) {
        super.started(task);

        TaskItemViewHolder holder = getHolder(task);
        if (holder == null) {
            return;
        }

        holder.setText(R.id.task_status_tv, R.string.cache_status_started);
    }

    @Override
    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
        super.connected(task, etag, isContinue, soFarBytes, totalBytes);

        TaskItemViewHolder holder = getHolder(task);
        if (holder == null) {
            return;
        }

        // The literal 2 selects the connected case.
        holder.showDownloading(2, soFarBytes, totalBytes, task.getSpeed());
        holder.setText(R.id.task_status_tv, R.string.cache_status_connected);
    }

    @Override
    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        super.progress(task, soFarBytes, totalBytes);

        // The entry is looked up by task id in the manager, so the size is saved even when no row
        // is showing this task.
        DownloadInfo downloadInfo = DownloadManager.getInstance().findDownloadInfo(task.getId());
        if (downloadInfo != null) {
            // The size is recorded only while it is still 0. After that, the stored value is not
            // changed.
            if (downloadInfo.getTotalBytes() == 0) {
                downloadInfo.setTotalBytes(totalBytes);
                DownloadManager.getInstance().saveInfo(downloadInfo);
            }
        }

        TaskItemViewHolder holder = getHolder(task);
        if (holder == null) {
            return;
        }

        // The literal 3 selects the downloading case, with the task's current speed.
        holder.showDownloading(3, soFarBytes, totalBytes, task.getSpeed());
    }

    @Override
    protected void error(BaseDownloadTask task, Throwable e) {
        super.error(task, e);

        // The holder is read first. The task is removed from the manager whether or not a row is
        // showing it.
        TaskItemViewHolder holder = getHolder(task);

        DownloadManager.getInstance().removeTask(task.getId());

        if (holder == null) {
            return;
        }

        // The literal -1 selects the error label. The large-file getters supply the byte counts as
        // long values.
        holder.showStatus(-1, task.getLargeFileSoFarBytes(), task.getLargeFileTotalBytes());
    }

    @Override
    protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
        super.paused(task, soFarBytes, totalBytes);

        DownloadManager.getInstance().removeTask(task.getId());

        TaskItemViewHolder holder = getHolder(task);
        if (holder == null) {
            return;
        }

        // The literal -2 selects the paused label.
        holder.showStatus(-2, soFarBytes, totalBytes);
    }

    @Override
    protected void completed(BaseDownloadTask task) {
        super.completed(task);

        // The completed state is stored before the task is removed, so the entry keeps its final
        // state.
        DownloadManager.getInstance().updateDownloadState(task.getId(), FileDownloadStatus.completed);
        DownloadManager.getInstance().removeTask(task.getId());

        TaskItemViewHolder holder = getHolder(task);
        if (holder != null) {
            holder.showCompleted();
        }

    }

    public static class DownloadingNotificationItem extends BaseNotificationItem {

        PendingIntent pendingIntent;
        NotificationCompat.Builder builder;

        private DownloadingNotificationItem(int id, String title, String desc) {
            super(id, title, desc);

            Intent i = new Intent(WeikeApplicationLike.getContext(), DownloadingActivity.class);
            // Tapping the notification opens DownloadingActivity. Request code 0 with
            // FLAG_UPDATE_CURRENT makes every item share one PendingIntent.
            pendingIntent = PendingIntent.getActivity(WeikeApplicationLike.getContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            builder = new NotificationCompat.Builder(
                    WeikeApplicationLike.getContext(),
                    ensureChannel(WeikeApplicationLike.getContext())
            );
            builder.setSound((Uri) null).setDefaults(8).setOngoing(true).setPriority(NotificationCompat.PRIORITY_MIN)
                    .setContentTitle(getTitle())
                    .setContentText(desc)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.mipmap.logo);
        }

        String ensureChannel(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel uses a fixed id and low importance, and ensureChannel returns that
                // id for the builder.
                String name = "示例学堂音视频下载";
                String description = "示例学堂音视频下载通知，用于告知用户下载进度和状态";
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel("weikeDownloadChannelId", name, importance);
                mChannel.setDescription(description);
                mChannel.enableVibration(false);
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mChannel.setSound(null, null);
                mChannel.enableLights(false);
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.createNotificationChannel(mChannel);
                return "weikeDownloadChannelId";
            }
            return null;
        }

        @Override
        public void show(boolean completed, int count, boolean needAddCount) {
            String content = getDesc();
            builder.setContentTitle(getTitle()).setContentText(content);
            getManager().notify(10011, builder.build());

        }

        @Override
        public void updateStatus(int soFarCount) {
            super.updateStatus(soFarCount);
        }

        @Override
        public void cancel() {
            // Removes the notification posted under the shared id 10011.
            getManager().cancel(10011);
        }
    }
}
