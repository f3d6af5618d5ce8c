/*
 * Holds one download row's task id, data index and entry, and draws the row in one of three forms:
 * completed, stopped with a status label, or in progress with a percentage and a speed. The
 * adapter fills the fields when it binds the row and again when it creates a new task.
 * DownloadTaskListener compares downloadId with each callback's task id before drawing.
 */
package com.calvonia.cache.adapter;

import android.support.v4.content.ContextCompat;
import android.view.View;

import com.chad.library.adapter.base.BaseViewHolder;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.calvonia.R;
import com.calvonia.cache.model.DownloadInfo;

public class TaskItemViewHolder extends BaseViewHolder {

    /**
     * This is the data index, excluding headers. It is also used as the selection key and for
     * getDownloadInfoAt.
     */
    public int position;

    /**
     * This is the id of the task whose callbacks may update this row. It changes when
     * startDownload creates a replacement task.
     */
    public int downloadId;

    public DownloadInfo taskInfo;

    public TaskItemViewHolder(View view) {
        super(view);
    }

    public void bindInfo(int downloadId, int position, DownloadInfo taskInfo) {
        this.downloadId = downloadId;
        this.taskInfo = taskInfo;
        this.position = position;
    }

    /**
     * The action button is made gone, so a completed row cannot be paused or restarted. The
     * percentage is fixed at 100 and the speed text is cleared.
     */
    public void showCompleted() {
        setTextColor(R.id.task_status_tv, ContextCompat.getColor(itemView.getContext(), R.color.weike_text_third));

        setText(R.id.task_status_tv, R.string.cache_status_completed);

        setGone(R.id.iv_action, false);

        setText(R.id.task_yellow_msg, String.format("%s%%", String.valueOf(100)));
        setText(R.id.task_speed_msg, "");
    }

    public void showStatus(int status, long soFarBytes, long totalBytes) {
        setTextColor(R.id.task_status_tv, ContextCompat.getColor(itemView.getContext(), R.color.weike_text_third));

        // The percentage is computed with float division. For example, 512 of 2048 bytes gives
        // 0.25 * 100 = 25. With both values 0 the quotient is NaN, which the int cast turns into
        // 0.
        int progress = (int) ((float) soFarBytes / (float) totalBytes * 100.0f);

        switch (status) {
            case FileDownloadStatus.error:
                setText(R.id.task_status_tv, R.string.cache_status_error);
                // The error case replaces the neutral color set at the top with the highlight
                // color.
                setTextColor(R.id.task_status_tv, ContextCompat.getColor(itemView.getContext(), R.color.weike_third_color));
                break;
            case FileDownloadStatus.paused:
                setText(R.id.task_status_tv, R.string.cache_status_paused);
                break;
            // The invalid status shows the same label as paused.
            case FileDownloadStatus.INVALID_STATUS:
                setText(R.id.task_status_tv, R.string.cache_status_paused);
                break;
            default:
                setText(R.id.task_status_tv, R.string.cache_status_not_downloaded);
                break;
        }

        // Each stopped state shows the start icon, matching the click handling in the adapter.
        setImageResource(R.id.iv_action, R.drawable.icon_cache_start_download);

        setText(R.id.task_yellow_msg, String.format("%s%%", String.valueOf(progress)));
        setText(R.id.task_speed_msg, "");
    }

    public void showDownloading(int status, long soFarBytes, long totalBytes, int speed) {
        setTextColor(R.id.task_status_tv, ContextCompat.getColor(itemView.getContext(), R.color.weike_text_third));
        // The speed is shown as given, in KB/s. The adapter passes 0, and the listener passes the
        // task's speed.
        setText(R.id.task_speed_msg, String.format("%sKB/s", String.valueOf(speed)));

        // For example, 750 of 1000 bytes gives 0.75 and a display of 75%.
        double fraction = (double) soFarBytes / (double) totalBytes;

        int progress = (int) (fraction * 100.0);

        setText(R.id.task_yellow_msg, String.format("%s%%", String.valueOf(progress)));

        switch (status) {
            case FileDownloadStatus.pending:
                setText(R.id.task_status_tv, R.string.cache_status_pending);
                // The pending case clears the speed text written above.
                setText(R.id.task_speed_msg, "");
                break;
            case FileDownloadStatus.connected:
                setText(R.id.task_status_tv, R.string.cache_status_connected);
                break;
            case FileDownloadStatus.progress:
                setText(R.id.task_status_tv, R.string.cache_status_downloading);
                break;
            case FileDownloadStatus.started:
                setText(R.id.task_status_tv, R.string.cache_status_started);
                break;
            default:
                setText(R.id.task_status_tv, R.string.cache_status_downloading);
                break;
        }

        // Every in-progress state shows the pause icon.
        setImageResource(R.id.iv_action, R.drawable.icon_cache_pause_download);
    }
}
