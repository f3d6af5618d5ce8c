/*
 * Lists a channel's offline lectures so the user can choose which to download. A lecture can be
 * chosen only when it is neither downloading nor downloaded, is granted, has a non-empty lla url,
 * has a nonzero advance length and has advance status "normal"; countDownloadable,
 * selectAllDownloadable and toggleItemSelection each apply this test. Choices live in a map keyed
 * by data index. notifySelectionChanged sets the select-all checkbox at once and pushes the map
 * into a subject created in setSelectionViews, whose debounced subscriber sets the status text and
 * the download button. setSelectionViews must therefore run before any selection change.
 * downloadSelected creates a download for each chosen lecture, warns when mobile-data downloads
 * are off and Wi-Fi is absent, then clears the choice.
 */
package com.calvonia.cache.adapter;

import android.annotation.SuppressLint;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calvonia.R;
import com.calvonia.base.activity.BaseActivity;
import com.calvonia.base.adapter.WeikeQuickAdapter;
import com.calvonia.cache.base.DownloadManager;
import com.calvonia.cache.model.DownloadInfo;
import com.calvonia.cache.model.OfflineList;
import com.calvonia.config.preference.PreferenceHelper;
import com.calvonia.settings.activity.GeneralSettingActivity;
import com.util.display.NetworkUtil;
import com.widget.dialog.CustomDialog;
import com.widget.popupwindow.TipPopupWindow;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Flowable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class LectureAdapter extends WeikeQuickAdapter<OfflineList.LecturesBean, TaskItemViewHolder> {

    @SuppressLint("UseSparseArrays")
    private Map<Integer, OfflineList.LecturesBean> selectedLectures;
    private CheckBox selectAllCheckBox;
    private TextView downloadButton;
    private TextView selectionStatusText;
    private PublishSubject<Map<Integer, OfflineList.LecturesBean>> selectionSubject;

    public LectureAdapter(@Nullable List<OfflineList.LecturesBean> data) {
        super(R.layout.item_download_lecture_info, data);
        selectedLectures = new HashMap<>();
    }

    public void setSelectionViews(@Nullable CheckBox selectAllCheckBox, TextView downloadButton,
                                  TextView selectionStatusText) {
        this.selectAllCheckBox = selectAllCheckBox;
        this.downloadButton = downloadButton;
        this.selectionStatusText = selectionStatusText;
        this.selectionSubject = PublishSubject.create();

        // debounce delivers on RxJava's computation scheduler, so the map stage runs off the main
        // thread and observeOn moves back to it before any view is touched.
        selectionSubject
                .debounce(100L, TimeUnit.MILLISECONDS)
                .map(positions -> {
                    int size = positions.size();
                    if (size > 0) {
                        return "已选择" + size + "条";
                    } else {
                        return "未选择";
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(status -> {
                    // The button is enabled exactly when the status is not 未选择, that is, when at
                    // least one lecture is chosen.
                    this.downloadButton.setEnabled(!status.equals("未选择"));
                    this.selectionStatusText.setText(status);
                })
                .subscribe();
    }

    @Override
    protected void convert(TaskItemViewHolder helper, OfflineList.LecturesBean item) {
        this.bindItem(helper, item);
    }

    protected void bindItem(final TaskItemViewHolder holder, final OfflineList.LecturesBean item) {
        final int position = holder.getAdapterPosition() - getHeaderLayoutCount();

        // Rows already queued or downloaded are dimmed and show a state icon: the downloaded icon
        // once isDownloaded is true, otherwise the downloading icon.
        if (item.isDownload()) {

            holder.getView(R.id.fl_root).setAlpha(0.48f);
            holder.getView(R.id.iv_state).setVisibility(View.VISIBLE);
            holder.getView(R.id.fl_root).setSelected(false);
            holder.getView(R.id.tv_title_edit).setSelected(false);
            holder.getView(R.id.tv_time).setSelected(false);
            holder.getView(R.id.tv_size).setSelected(false);

            holder.setImageResource(R.id.iv_state,
                    item.isDownloaded() ? R.drawable.icon_cache_downloaded : R.drawable.icon_small_downloading);
        } else {
            // The row and its three text views are marked selected only when this index is in the
            // map.
            if (selectedLectures.containsKey(position)) {
                holder.getView(R.id.fl_root).setSelected(true);
                holder.getView(R.id.tv_title_edit).setSelected(true);
                holder.getView(R.id.tv_time).setSelected(true);
                holder.getView(R.id.tv_size).setSelected(true);
            } else {
                holder.getView(R.id.fl_root).setSelected(false);
                holder.getView(R.id.tv_title_edit).setSelected(false);
                holder.getView(R.id.tv_time).setSelected(false);
                holder.getView(R.id.tv_size).setSelected(false);
            }
            holder.getView(R.id.fl_root).setAlpha(1f);
            holder.getView(R.id.iv_state).setVisibility(View.GONE);

            // Lectures that cannot be downloaded are shown dimmed and unselected
            if (!item.isGrant()
                    || TextUtils.isEmpty(item.getLla_url())
                    || item.getAdvance_length() == 0
                    || !item.getAdvance_status().equals("normal")) {

                // This dimming runs after the selected state was set, so an ineligible row never
                // looks selected.
                holder.getView(R.id.fl_root).setAlpha(0.48f);
                holder.getView(R.id.iv_state).setVisibility(View.GONE);
                holder.getView(R.id.fl_root).setSelected(false);
                holder.getView(R.id.tv_title_edit).setSelected(false);
                holder.getView(R.id.tv_time).setSelected(false);
                holder.getView(R.id.tv_size).setSelected(false);
            }
        }

        // The value is divided by 60 and rounded down, but raised to 1 when it is nonzero: 30
        // gives 1, 150 gives 2, and 0 stays 0.
        int time = item.getAdvance_length() / 60;
        if (time == 0 && item.getAdvance_length() != 0) {
            time = 1;
        }
        holder.setText(R.id.tv_title_edit, item.getTitle())
                .setText(R.id.tv_time, time + "分钟");
    }

    /**
     * Counts the rows that pass the download test; isAllSelected and selectAllDownloadable both
     * depend on this count.
     */
    private int countDownloadable() {
        int size = getData().size();
        int count = 0;
        for (int i = 0; i < size; i++) {
            OfflineList.LecturesBean data = getItem(i);
            if (null != data
                    && !data.isDownload()
                    && !data.isDownloaded()
                    && data.isGrant()
                    && !TextUtils.isEmpty(data.getLla_url())
                    && data.getAdvance_length() != 0
                    && data.getAdvance_status().equals("normal")) {
                count++;
            }
        }
        return count;
    }

    public void selectAllDownloadable() {
        // With nothing downloadable, a warning tip is shown when a context exists, and a
        // notification still goes out so the checkbox unticks and the status refreshes.
        if (countDownloadable() == 0) {
            if (null != mContext) {
                ((BaseActivity) mContext).showTipMessage(TipPopupWindow.Tip.WARNING, "暂时没有可以下载的录播课!");
            }
            notifySelectionChanged();
            return;
        }

        // Adds every eligible index to the map without removing earlier choices, then rebinds all
        // rows and notifies on the main thread.
        Flowable.just(getData())
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(list -> {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        OfflineList.LecturesBean data = getItem(i);
                        if (null != data
                                && !data.isDownload()
                                && !data.isDownloaded()
                                && data.isGrant()
                                && !TextUtils.isEmpty(data.getLla_url())
                                && data.getAdvance_length() != 0
                                && data.getAdvance_status().equals("normal")) {
                            selectedLectures.put(i, data);
                        }
                    }
                    return size;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(integer -> {
                    notifyDataSetChanged();
                    notifySelectionChanged();
                })
                .subscribe();
    }

    private boolean notifySelectionChanged() {
        // Zero eligible rows never count as all selected. For example, with 3 eligible rows and 3
        // chosen the result is true, while 0 eligible and 0 chosen gives false.
        boolean allSelected = isAllSelected();
        // The checkbox is set directly here and skips the debounce, while the text and button wait
        // for it.
        selectAllCheckBox.setChecked(allSelected);
        selectionSubject.onNext(selectedLectures);
        return allSelected;
    }

    public boolean isAllSelected() {
        int count = countDownloadable();
        return count != 0 && selectedLectures.size() == count;
    }

    public void downloadSelected() {
        // Starts one download per chosen lecture; downloadLecture shows a failure tip for each
        // lecture that fails.
        for (Integer position : selectedLectures.keySet()) {
            OfflineList.LecturesBean child = selectedLectures.get(position);
            downloadLecture(child);
        }
        // The network check runs after the downloads are created; the dialog explains that
        // downloading pauses off Wi-Fi and offers a shortcut to the general settings screen.
        boolean isAllowDownload = NetworkUtil.isWifi(mContext)
                || PreferenceHelper.getBoolean("key_allow_mobile_data_download", false);
        if (!isAllowDownload) {
            showMobileDataWarning();
        }
        selectedLectures.clear();
        notifySelectionChanged();
    }

    private void showMobileDataWarning() {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle("下载提示")
                .setContent("非WIFI情况下暂停下载，如需继续，请到设置中开启限制")
                .setNegativeText("取消")
                .setPositiveText("去设置")
                .setPositiveListener((dialog, which) -> GeneralSettingActivity.start(mContext))
                .show();
    }

    /**
     * The button is disabled at once here, ahead of the debounced update that
     * notifySelectionChanged triggers.
     */
    public void clearSelection() {
        Flowable.just(0)
                .subscribeOn(AndroidSchedulers.mainThread())
                .map(integer -> {
                    selectedLectures.clear();
                    return 0;
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(integer -> {
                    notifyDataSetChanged();
                    downloadButton.setEnabled(false);
                    notifySelectionChanged();
                })
                .subscribe();
    }

    /**
     * Removing a chosen index needs no checks. Adding one applies the download test: a granted but
     * ineligible lecture gets a "no courseware" tip and an ungranted one gets a permission tip,
     * and in both cases the map is left unchanged. The row is then rebound and the select-all
     * state is returned.
     */
    public boolean toggleItemSelection(int position) {
        if (selectedLectures.containsKey(position)) {
            selectedLectures.remove(position);
        } else {
            OfflineList.LecturesBean data = getItem(position);
            if (null != data && data.isGrant()) {
                if (!data.isDownload()
                        && !data.isDownloaded()
                        && !TextUtils.isEmpty(data.getLla_url())
                        && data.getAdvance_length() != 0
                        && data.getAdvance_status().equals("normal")) {
                    selectedLectures.put(position, data);
                } else {
                    ((BaseActivity) mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "《" + data.getTitle() + "》暂无可以下载课件");
                }
            } else {
                if (null != mContext && null != data) {
                    ((BaseActivity) mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "您没有权限下载《" + data.getTitle() + "》");
                }
            }
        }
        notifyItemChanged(position + getHeaderLayoutCount());
        return notifySelectionChanged();
    }

    /**
     * A null result from createDownloadFromOffline is treated as failure and reported by the
     * lecture's title.
     */
    private void downloadLecture(OfflineList.LecturesBean lecture) {
        DownloadInfo info = DownloadManager.getInstance().createDownloadFromOffline(mContext, lecture);
        if (null == info && null != mContext) {
            ((BaseActivity) mContext).showTipMessage(TipPopupWindow.Tip.ERROR, "《" + lecture.getTitle() + "》下载失败");
        }
    }
}
