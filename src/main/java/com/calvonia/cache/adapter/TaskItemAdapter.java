/*
 * Binds download entries to list rows and shows each task's state, read from DownloadManager and
 * from the files on disk, with a row button that pauses or starts that task. In edit mode each row
 * shows a checkbox, and selected entries are kept in a map keyed by data index. Each change to the
 * selection pushes the map to a debounced subject, which writes a count and size summary into the
 * text view passed to bindSelectionViews. bindSelectionViews must run before any selection change,
 * and setOperationSubject before any action click, because those fields are used without checks. A
 * pause emits 1 on the operation subject and a start emits 2.
 */
package com.calvonia.cache.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.chad.library.adapter.base.BaseViewHolder;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.model.FileDownloadStatus;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.cache.base.DownloadTaskListener;
import com.calvonia.cache.model.DownloadInfo;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.network.GsonFactory;
import com.calvonia.network.download.UserAgent;
import com.calvonia.settings.activity.GeneralSettingActivity;
import com.util.display.NetworkUtil;
import com.util.file.FileUtil;
import com.util.log.LogUtil;
import com.widget.dialog.CustomDialog;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

public class TaskItemAdapter extends WeikeQuickAdapter<DownloadInfo, TaskItemViewHolder> {

    /**
     * When true, bindTaskItem shows each row's checkbox and sets its checked state from
     * selectedItems. When false, the checkbox is gone and keeps whatever state it last had.
     */
    private boolean editMode = false;

    /**
     * The key is the data index, which is the adapter position minus the header count. The value
     * is the entry at that index when it was selected. Keys are not shifted when rows are removed.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, DownloadInfo> selectedItems = new HashMap<>();

    /**
     * This stays null until bindSelectionViews creates it, and notifySelectionChanged calls it
     * directly.
     */
    private PublishSubject<Map<Integer, DownloadInfo>> selectionSubject;

    /**
     * One listener serves every row and every task started here. It finds the row to update from
     * the task's tag.
     */
    private FileDownloadListener downloadListener = new DownloadTaskListener();

    /**
     * One instance is shared by all rows. Each action view carries its holder as its tag, so the
     * clicked row can be found.
     */
    private View.OnClickListener actionClickListener = this::onActionClick;

    /**
     * This is supplied through setOperationSubject and receives 1 after a pause and 2 after a
     * start.
     */
    private PublishSubject<Integer> operationSubject;

    private CheckBox selectAllBox;
    private TextView deleteButton;
    private TextView selectionText;

    public TaskItemAdapter(@Nullable List<DownloadInfo> data) {
        super(R.layout.item_layout_download, data);
    }


    @Override
    protected void convert(TaskItemViewHolder helper, DownloadInfo item) {
        bindTaskItem(helper, item);
    }

    /**
     * Only the select-all checkbox may be null. The delete button is enabled or disabled on every
     * selection change, and the text view receives the summary.
     */
    public void bindSelectionViews(@Nullable CheckBox checkBox, TextView deleteButton, TextView textView) {
        selectAllBox = checkBox;
        this.deleteButton = deleteButton;
        selectionText = textView;

        selectionSubject = PublishSubject.create();
        // The 100 ms debounce merges bursts into one update. For example, notifyDataSetChanged
        // after selectAll rebinds rows whose checkbox listeners each call notifySelectionChanged,
        // and only the last map is summarised. debounce emits on a computation thread, so the map
        // step is moved back to the main thread.
        selectionSubject.debounce(100, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(downloadInfoMap -> {
                    // The emitted map is the selectedItems field itself, so the size and the sum
                    // below read the same live map. An empty map gives the "none selected" text.
                    int size = downloadInfoMap.size();
                    if (size > 0) {
                        long total = 0L;
                        for (Integer index : selectedItems.keySet()) {
                            DownloadInfo downloadInfo = selectedItems.get(index);
                            // The total may be 0 for an entry whose size has not yet been recorded
                            // by the first progress callback in DownloadTaskListener. For example,
                            // entries of 1048576 and 524288 bytes give a count of 2 and a total of
                            // 1572864, which is passed to FileUtil.formatSize.
                            total += downloadInfo.getTotalBytes();
                        }
                        return "已选择" + size + "条，共" + FileUtil.formatSize(total);
                    } else {
                        return "未选择";
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(selectText -> selectionText.setText(selectText))
                .subscribe();
    }

    /**
     * Refreshes a row on each bind. For example, layout position 3 with one header gives data
     * index 2. That index becomes both the selection key and holder.position, which onActionClick
     * later passes to getDownloadInfoAt.
     */
    protected void bindTaskItem(TaskItemViewHolder holder, DownloadInfo info) {
        if (info == null) {
            return;
        }
        int position = holder.getLayoutPosition() - getHeaderLayoutCount();

        // The listener is set again on every bind because holders are reused.
        holder.getView(R.id.iv_action).setOnClickListener(actionClickListener);

        // The saved download id is stored first. startDownload may later rebind the holder to the
        // id of a newly created task.
        holder.bindInfo(info.getDownloadId(), position, info);

        // setGone makes the checkbox visible in edit mode and gone otherwise.
        holder.setGone(R.id.checkbox_del, editMode);

        holder.itemView.setTag(holder);

        // onActionClick reads the holder back from this tag. Without it, the click is ignored.
        holder.getView(R.id.iv_action).setTag(holder);

        holder.setText(R.id.tv_name, info.getLabel());

        // The cover comes from info.getUrl(). The same placeholder is shown while loading and on
        // failure.
        Glide.with(mContext)
                .load(info.getUrl())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into((ImageView) holder.getView(R.id.iv_preview));

        // The holder and the shared listener are handed to the manager under this row's id before
        // the status is read.
        DownloadManager.getInstance().bindTaskViewHolder(holder.downloadId, holder, downloadListener);

        // While the download service is not connected, the action button is hidden and the row's
        // status views are left as they were.
        if (DownloadManager.getInstance().isServiceConnected()) {
            holder.setVisible(R.id.iv_action, true);

            int status = DownloadManager.getInstance()
                    .getFileStatus(info.getDownloadId(), info.getFileSavePath());

            // These three states show as in progress, with speed 0, without any check of the files
            // on disk.
            if ((status == FileDownloadStatus.pending || status == FileDownloadStatus.started || status == FileDownloadStatus.connected)) {
                holder.showDownloading(status,
                        DownloadManager.getInstance().getSoFarBytes(info.getDownloadId()),
                        DownloadManager.getInstance().getTotalBytes(info.getDownloadId()),
                        0);
            } else {
                // A status other than 1, 6 or 2 is acted on only if the saved file or the path
                // from FileDownloadUtils.getTempPath exists. With neither on disk, the row shows status and
                // progress only.
                boolean exists = new File(info.getFileSavePath()).exists();
                // The temp path comes from the library's rule for the save path, so it matches
                // where FileDownloader writes partial data.
                String ms = FileDownloadUtils.getTempPath(info.getFileSavePath());
                boolean tmpExists = new File(ms).exists();
                if (!exists && !tmpExists) {
                    holder.showStatus(status,
                            DownloadManager.getInstance().getSoFarBytes(info.getDownloadId()),
                            DownloadManager.getInstance().getTotalBytes(info.getDownloadId()));
                } else {
                    // A completed status with a file present also writes that status back to the
                    // manager.
                    if (DownloadManager.getInstance().isCompleted(status)) {
                        holder.showCompleted();
                        DownloadManager.getInstance().updateDownloadState(info.getDownloadId(),
                                status);
                    } else if (status == FileDownloadStatus.progress) {
                        // downloading
                        holder.showDownloading(status,
                                DownloadManager.getInstance().getSoFarBytes(info.getDownloadId()),
                                DownloadManager.getInstance().getTotalBytes(info.getDownloadId()),
                                0);
                    } else {
                        // Other states, for example paused or error, show a status label and the
                        // last known percentage.
                        holder.showStatus(status,
                                DownloadManager.getInstance().getSoFarBytes(info.getDownloadId()),
                                DownloadManager.getInstance().getTotalBytes(info.getDownloadId()));
                    }
                }
            }
        } else {
            holder.setVisible(R.id.iv_action, false);
        }


        // Each bind replaces the listener, which captures this bind's index and entry. The
        // listener is set before the setChecked call below, so a state change made while binding
        // also updates selectedItems and calls notifySelectionChanged.
        holder.setOnCheckedChangeListener(R.id.checkbox_del, (buttonView, isChecked) -> {
            if (isChecked) {
                selectedItems.put(position, info);
            } else {
                selectedItems.remove(position);
            }
            notifySelectionChanged();
        });

        // Outside edit mode the checked state is not reset. toggleEditMode clears the selection
        // when edit mode is left.
        if (editMode) {
            holder.setChecked(R.id.checkbox_del, selectedItems.containsKey(position));
        }
    }

    /**
     * The status is read fresh from the manager on each click. A running task is paused, a paused,
     * failed or invalid one is started, and a completed one is left alone.
     */
    public void onActionClick(View view) {
        // Views without a holder tag are ignored.
        if (view.getTag() == null) {
            return;
        }

        TaskItemViewHolder holder = (TaskItemViewHolder) view.getTag();

        int status = DownloadManager.getInstance()
                .getFileStatus(holder.taskInfo.getDownloadId(), holder.taskInfo.getFileSavePath());

        // anything but paused, completed, invalid or error is still running
        boolean isStart = status != FileDownloadStatus.paused
                && status != FileDownloadStatus.completed
                && status != FileDownloadStatus.INVALID_STATUS
                && status != FileDownloadStatus.error;

        if (isStart) {
            FileDownloader.getImpl().pause(holder.downloadId);
            // The entry's state is set to paused at once, without waiting for the paused callback.
            holder.taskInfo.setState(FileDownloadStatus.paused);
            operationSubject.onNext(1);
        } else if (status == FileDownloadStatus.paused
                || status == FileDownloadStatus.error
                || status == FileDownloadStatus.INVALID_STATUS) {
            // The entry is fetched from the manager by the row's data index, not taken from
            // holder.taskInfo.
            DownloadInfo info = DownloadManager.getInstance().getDownloadInfoAt(holder.position);
            startDownload(holder, info);
        }

    }

    /**
     * Starting needs Wi-Fi or the stored permission for mobile data. Without either, a settings
     * dialog is shown and no state is changed and nothing is emitted.
     */
    private void startDownload(TaskItemViewHolder holder, DownloadInfo info) {
        boolean allowMobileDataDownload = NetworkUtil.isWifi(mContext)
                || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false);

        if (!allowMobileDataDownload) {
            showMobileDataDialog();
            return;
        }

        BaseDownloadTask task = DownloadManager.getInstance().getTask(info);
        // A missing task, or one for which isUsing() is true, is replaced by a newly built task.
        // Otherwise the existing task is started again.
        if (task == null || task.isUsing()) {
            // The new task reports progress at most 100 times. Its tag is the row's holder, which
            // is how DownloadTaskListener.getHolder finds the row. It sends the Referer and
            // User-Agent headers shown here.
            task = FileDownloader.getImpl()
                    .create(info.getDownloadUrl())
                    .setPath(info.getFileSavePath())
                    .setCallbackProgressTimes(100)
                    .setTag(holder)
                    .setListener(downloadListener)
                    .addHeader("Referer", "https://m.courses.example")
                    .addHeader("User-Agent", UserAgent.USER_AGENT);

            // The task is registered so that later calls to getTask for this entry find it.
            DownloadManager.getInstance().addTask(task);

            // The holder is rebound to the new task id. Without this, getHolder would drop the
            // task's callbacks, because the holder would still carry the old id.
            holder.bindInfo(task.getId(), holder.position, info);

            task.start();
        } else {
            // A failure while restarting is only logged. The state is still set to started and 2
            // is still emitted below.
            try {
                task.start();
            } catch (Exception e) {
                LogUtil.info("e", "开始任务出现错误！");
            }
        }
        info.setState(FileDownloadStatus.started);
        operationSubject.onNext(2);
    }

    /**
     * The positive button opens the general settings screen so the user can change the mobile data
     * option.
     */
    private void showMobileDataDialog() {
        new CustomDialog.Builder(mContext)
                .setTitle("下载提示")
                .setContent(R.string.string_go_wifi_setting)
                .setNegativeText("取消")
                .setPositiveText("去设置")
                .setPositiveListener((dialogInterface, i) -> GeneralSettingActivity.start(mContext))
                .show();
    }


    /****
     ****************************************************************
     * begin edit
     ****************************************************************
     ****/
    public boolean toggleEditMode() {
        // Leaving edit mode clears the selection. The full rebind then shows or hides every
        // checkbox.
        editMode = !editMode;

        if (!editMode) {
            selectedItems.clear();
        }

        notifyDataSetChanged();
        return editMode;
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * For each selected item: the task is stopped via pause(), its file and ".temp" file are removed,
     * its info is dropped from the manager, and its row is removed. Rows are found by indexOf
     * because earlier removals shift positions. Any exception ends the loop and leaves the
     * selection uncleared.
     */
    public void deleteSelectedTasks() {
        try {
            for (Integer index : selectedItems.keySet()) {
                DownloadInfo info = selectedItems.get(index);

                BaseDownloadTask task = DownloadManager.getInstance().getTask(info);
                if (task != null) {
                    task.pause();
                }

                String savePath = info.getFileSavePath();
                // The save path and save path + ".temp" are removed together.
                FileDownloadUtils.deleteTaskFiles(savePath, savePath + ".temp");

                DownloadManager.getInstance().removeInfo(info);

                int position = getData().indexOf(info);
                remove(position);
            }

            selectedItems.clear();
            notifySelectionChanged();
        } catch (Exception e) {
            // The exception is serialised to JSON with Gson for the log.
            LogUtil.wtf("cache", GsonFactory.createGson().toJson(e));
        }
    }

    /**
     * The map is filled with keys 0 to size-1; for example, 5 entries give keys 0 to 4, and
     * isAllSelected then returns true. Because the work is scheduled on the main looper, it runs
     * after this method returns, not inside it.
     */
    public void selectAll() {
        Observable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(i -> {
                    int size = getData().size();
                    for (int index = 0; index < size; index++) {
                        // The rebind that follows sets each checkbox, and the checkbox listeners
                        // update the summary text.
                        selectedItems.put(index, getItem(index));
                    }
                    return size;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(i -> notifyDataSetChanged())
                .subscribe();
    }

    /**
     * The clear runs later on the main thread. In edit mode the rebind unchecks each checkbox, and
     * each checkbox listener then calls notifySelectionChanged.
     */
    public void clearSelection() {
        Observable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(i -> {
                    selectedItems.clear();
                    return 0;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(i -> notifyDataSetChanged())
                .subscribe();

    }

    /**
     * position is a data index. The header count is added to it to get the adapter position to
     * refresh. Returns true when every entry is now selected.
     */
    public boolean toggleItem(int position) {
        if (selectedItems.containsKey(position)) {
            selectedItems.remove(position);
        } else {
            selectedItems.put(position, getItem(position));
        }
        notifyItemChanged(position + getHeaderLayoutCount());

        notifySelectionChanged();

        return isAllSelected();
    }

    private void notifySelectionChanged() {
        // The live map is emitted, not a copy, so the debounced summary reads the state as it is
        // when the debounce fires.
        selectionSubject.onNext(selectedItems);

        int size = selectedItems.size();

        // The delete button is enabled only when at least one entry is selected.
        deleteButton.setEnabled(size > 0);

        boolean allSelected = isAllSelected();
        if (selectAllBox != null) {
            selectAllBox.setChecked(allSelected);
        }
    }

    /**
     * Only the counts are compared. For example, 3 selected out of 3 entries returns true, and
     * with no data and no selection it also returns true.
     */
    public boolean isAllSelected() {
        return selectedItems.size() == getData().size();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    /****
     ****************************************************************
     * end edit
     ****************************************************************
     ****/

    public void setOperationSubject(@NotNull PublishSubject<Integer> operationSubject) {
        // The subject is kept for onActionClick and startDownload. It must be set before the first
        // action click.
        this.operationSubject = operationSubject;

    }
}
