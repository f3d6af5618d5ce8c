/*
 * Lists channel lecture entries, each either a single lecture or a channel group, with the same
 * edit-mode selection scheme keyed by data index. The caller supplies the selection subject
 * through setSelectionSubject; notifySelectionChanged and clearSelection, including the
 * notification at the end of selectAll, push the live selection map into it, so it must be set
 * before any of them run. getSelectedItems returns that same map rather than a copy.
 * deleteSelected has DownloadManager drop downloads by lecture id or by channel id depending on
 * the entry type, and then removes the row.
 */
package com.calvonia.cache.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calvonia.R;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.cache.model.ChannelLectureInfo;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChannelLectureItemAdapter extends WeikeQuickAdapter<ChannelLectureInfo, TaskItemViewHolder> {

    private boolean editMode;
    @SuppressLint("UseSparseArrays")
    private Map<Integer, ChannelLectureInfo> selectedItems;
    private PublishSubject<Map<Integer, ChannelLectureInfo>> selectionSubject;

    public ChannelLectureItemAdapter(@Nullable List<ChannelLectureInfo> data) {
        super(R.layout.item_download_complete, data);
        editMode = false;
        selectedItems = new HashMap<>();
    }

    public void setSelectionSubject(@Nullable PublishSubject<Map<Integer, ChannelLectureInfo>> selectionSubject) {
        this.selectionSubject = selectionSubject;
    }

    @Override
    protected void convert(TaskItemViewHolder helper, ChannelLectureInfo item) {
        this.bindItem(helper, item);
    }

    protected void bindItem(final TaskItemViewHolder holder, final ChannelLectureInfo item) {
        // Captured at bind time; the checkbox listener below stores selections under this index.
        final int position = holder.getAdapterPosition() - getHeaderLayoutCount();
        holder.setGone(R.id.checkbox_del, editMode);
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

        // Single lectures show length in minutes and progress as a percentage, with 100 read as
        // 已看完; groups show their downloaded count and progress as a number of sections watched.
        // For example, progress 40 gives 观看至40% for a single lecture and 观看40节 for a group.
        if (item.isSingLecture) {
            holder.setText(R.id.task_status_tv, item.time + "分钟");
            if (item.progress > 0) {
                if (item.progress == 100)
                    holder.setText(R.id.task_progress_tv, "已看完");
                else
                    holder.setText(R.id.task_progress_tv, "观看至" + item.progress + "%");
            }
        } else {
            holder.setText(R.id.task_status_tv, "已下载 " + item.size + " 节");
            if (item.progress > 0) {
                holder.setText(R.id.task_progress_tv, "观看" + item.progress + "节");
            }
        }
        // The channel tip icon marks group entries only.
        holder.setText(R.id.tv_name, item.title)
                .setVisible(R.id.iv_channel_tip, !item.isSingLecture);

        Glide.with(mContext).load(item.url)
                .apply(getRequestOptions()
                        .placeholder(R.drawable.placeholder_list_default_cover)
                        .error(R.drawable.placeholder_list_default_cover))
                .into((ImageView) holder.getView(R.id.iv_preview));

        // Hidden when progress is 0, so a recycled row never keeps an earlier item's progress
        // text.
        holder.setVisible(R.id.task_progress_tv, item.progress > 0);
    }

    public void deleteSelected() {
        for (Integer position : selectedItems.keySet()) {
            ChannelLectureInfo info = selectedItems.get(position);
            // Single lectures are deleted by lecture id, and groups by the same id, which is their
            // channel id.
            if (null == info) continue;
            if (info.isSingLecture) {
                DownloadManager.getInstance().deleteInfosByLectureId(info.id);
            } else {
                DownloadManager.getInstance().deleteInfosByChannelId(info.id);
            }
            // The -1 check skips removal when the entry is no longer in the data.
            int itemPosition = getData().indexOf(info);
            if (itemPosition != -1) remove(itemPosition);
        }
    }

    public boolean toggleEditMode() {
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
     * Marks every data index as chosen on the main thread, then rebinds all rows and notifies the
     * subject so listeners see the full selection.
     */
    public void selectAll() {
        Flowable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(integer -> {
                    int size = getData().size();
                    for (int i = 0; i < size; i++) {
                        ChannelLectureInfo data = getItem(i);
                        selectedItems.put(i, data);
                    }
                    return size;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(integer -> {
                    notifyDataSetChanged();
                    notifySelectionChanged();
                });
    }

    /**
     * Runs synchronously, unlike selectAll, and emits the emptied map straight to the subject.
     */
    public void clearSelection() {
        selectedItems.clear();
        notifyDataSetChanged();
        selectionSubject.onNext(selectedItems);
    }

    public boolean toggleItemSelection(int position) {
        if (selectedItems.containsKey(position)) {
            selectedItems.remove(position);
        } else {
            selectedItems.put(position, getItem(position));
        }
        notifyItemChanged(position + getHeaderLayoutCount());
        return notifySelectionChanged();
    }

    private boolean notifySelectionChanged() {
        selectionSubject.onNext(selectedItems);
        return isAllSelected();
    }

    /**
     * Only counts are compared, so an empty list with an empty selection reports true.
     */
    public boolean isAllSelected() {
        return selectedItems.size() == getData().size();
    }

    public Map<Integer, ChannelLectureInfo> getSelectedItems() {
        return selectedItems;
    }
}
