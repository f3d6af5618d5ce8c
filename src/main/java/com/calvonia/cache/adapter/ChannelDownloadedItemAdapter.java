/*
 * Lists finished downloads with an edit mode in which each row shows a checkbox, and keeps the
 * chosen rows in a map keyed by data index (adapter position minus header count). Each change to
 * that map goes into a subject built in setSelectionViews, whose subscriber waits out a 100 ms
 * debounce and then rewrites the status text with the count and total byte size, syncs the
 * select-all checkbox and enables the delete button only while something is chosen.
 * setSelectionViews must run before notifySelectionChanged or clearSelection, since both call
 * onNext on that subject.
 */
package com.calvonia.cache.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.liulishuo.filedownloader.util.FileDownloadUtils;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.cache.model.DownloadInfo;
import com.util.file.FileUtil;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ChannelDownloadedItemAdapter extends WeikeQuickAdapter<DownloadInfo, TaskItemViewHolder> {

    @SuppressLint("UseSparseArrays")
    private Map<Integer, DownloadInfo> selectedItems;
    private boolean editMode;
    private CheckBox selectAllCheckBox;
    private TextView deleteButton;
    private TextView statusText;
    private PublishSubject<Map<Integer, DownloadInfo>> selectionSubject;

    public ChannelDownloadedItemAdapter(@Nullable List<DownloadInfo> data) {
        super(R.layout.item_download_complete, data);
        editMode = false;
        selectedItems = new HashMap<>();
    }

    public void setSelectionViews(@Nullable CheckBox selectAllCheckBox, TextView deleteButton, TextView statusText) {
        this.selectAllCheckBox = selectAllCheckBox;
        this.deleteButton = deleteButton;
        this.statusText = statusText;

        // The debounce turns a burst of changes into one UI update, so checking three rows within
        // 100 ms updates the views once. The map stage sums over selectedItems, which is the same
        // map object that was emitted.
        selectionSubject = PublishSubject.create();
        selectionSubject
                .debounce(100L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .map(positions -> {
                    int size = positions.size();
                    if (size > 0) {
                        long bytes = 0;
                        for (Integer position : selectedItems.keySet()) {
                            DownloadInfo info = selectedItems.get(position);
                            bytes += info.getTotalBytes();
                        }
                        // For example, two chosen items read as 已选择2条，共 followed by FileUtil's
                        // formatted total of their getTotalBytes.
                        return "已选择" + size + "条，共" + FileUtil.formatSize(bytes);
                    }
                    return "未选择";
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(text -> {
                    this.statusText.setText(text);
                    // isAllSelected only compares counts, so an empty list with nothing chosen
                    // also ticks the box (0 == 0).
                    this.selectAllCheckBox.setChecked(isAllSelected());
                    this.deleteButton.setEnabled(getSelectedCount() > 0);
                })
                .subscribe();
    }

    @Override
    protected void convert(TaskItemViewHolder helper, DownloadInfo item) {
        this.bindItem(helper, item);
    }

    protected void bindItem(final TaskItemViewHolder holder, final DownloadInfo item) {
        // The index is captured when the row is bound, and the listener below closes over it, so a
        // checkbox change is stored under that bind-time index.
        final int position = holder.getAdapterPosition() - getHeaderLayoutCount();
        holder.setGone(R.id.checkbox_del, editMode);
        // The listener is replaced on every bind, so a recycled row reports changes for the item
        // it now shows.
        holder.setOnCheckedChangeListener(R.id.checkbox_del, (buttonView, isChecked) -> {
            if (isChecked) {
                selectedItems.put(position, item);
            } else {
                selectedItems.remove(position);
            }
            notifySelectionChanged();
        });
        if (editMode) holder.setChecked(R.id.checkbox_del,
                selectedItems.containsKey(position));

        holder.setText(R.id.task_status_tv, item.getAudio_length() + "分钟");
        holder.setText(R.id.tv_name, item.getLabel());

        Glide.with(mContext).load(item.getUrl())
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into((ImageView) holder.getView(R.id.iv_preview));

        // Progress text is written only when positive; the next statement hides the view
        // otherwise, so a recycled row never shows an earlier item's progress.
        if (item.getProgress() > 0)
            holder.setText(R.id.task_progress_tv, "观看至" + item.getProgress() + "%");

        holder.setVisible(R.id.task_progress_tv, item.getProgress() > 0);
    }

    public void deleteSelected() {
        // For each chosen entry, the saved file and its ".temp" companion are deleted, the entry
        // is dropped from DownloadManager, and its row is removed at the index it now has in the
        // data.
        for (Integer position : selectedItems.keySet()) {
            DownloadInfo info = selectedItems.get(position);
            FileDownloadUtils.deleteTaskFiles(info.getFileSavePath(), info.getFileSavePath() + ".temp");
            DownloadManager.getInstance().removeInfo(info);
            remove(getData().indexOf(info));
        }
        // Clearing and notifying afterwards resets the status text to 未选择 and disables the delete
        // button.
        selectedItems.clear();
        notifySelectionChanged();
    }

    /**
     * Leaving edit mode discards the selection, and the full rebind shows or hides every row's
     * checkbox.
     */
    public boolean toggleEditMode() {
        editMode = !editMode;
        if (!editMode) {
            selectedItems.clear();
        }
        notifyDataSetChanged();
        return editMode;
    }

    public void clearSelection() {
        // Clears on the main thread, then rebinds all rows and emits the emptied map so the status
        // views reset.
        Flowable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(integer -> {
                    selectedItems.clear();
                    return 0;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(integer -> {
                    notifyDataSetChanged();
                    selectionSubject.onNext(selectedItems);
                })
                .subscribe();
    }

    public int getSelectedCount() {
        return selectedItems.size();
    }

    public boolean isAllSelected() {
        return selectedItems.size() == getData().size();
    }

    public boolean isEditMode() {
        return editMode;
    }

    /**
     * Puts every data index with its item into the map, then rebinds all rows; this method itself
     * emits nothing to the subject.
     */
    public void selectAll() {
        Flowable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(integer -> {
                    int size = getData().size();
                    for (int i = 0; i < size; i++) {
                        DownloadInfo data = getItem(i);
                        selectedItems.put(i, data);
                    }
                    return size;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(integer -> notifyDataSetChanged())
                .subscribe();
    }

    /**
     * Flips one index, rebinds that row at its adapter position (index plus header count), and
     * returns whether every row is now chosen.
     */
    public boolean toggleItemSelection(int position) {
        if (selectedItems.containsKey(position)) {
            selectedItems.remove(position);
        } else {
            selectedItems.put(position, getItem(position));
        }
        notifyItemChanged(position + getHeaderLayoutCount());
        return notifySelectionChanged();
    }

    /**
     * Emits the live map and returns the select-all state for the caller.
     */
    private boolean notifySelectionChanged() {
        selectionSubject.onNext(selectedItems);
        return isAllSelected();
    }
}
