// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library): load-more row, written from the app's callers.
package com.chad.library.adapter.base.loadmore;

import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseViewHolder;

/**
 * The row a BaseQuickAdapter shows after its data while load-more is on. A subclass gives the
 * layout and the ids of its three parts: the part shown while loading, the one shown after a
 * failed load (tapping the row then retries) and the one shown when there is no more data. Only
 * the part that fits the current status is visible. A subclass that builds its view in code
 * overrides createView instead of inflating getLayoutId.
 */
public abstract class LoadMoreView {

    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    private int loadMoreStatus = STATUS_DEFAULT;
    private boolean loadMoreEndGone = false;

    public void setLoadMoreStatus(int loadMoreStatus) {
        this.loadMoreStatus = loadMoreStatus;
    }

    public int getLoadMoreStatus() {
        return loadMoreStatus;
    }

    /**
     * True drops the row once the end is reached instead of showing the end part.
     */
    public final void setLoadMoreEndGone(boolean loadMoreEndGone) {
        this.loadMoreEndGone = loadMoreEndGone;
    }

    public final boolean isLoadEndMoreGone() {
        return loadMoreEndGone;
    }

    /**
     * Shows the part for the current status; in the default status none is shown.
     */
    public void convert(BaseViewHolder holder) {
        showPart(holder, getLoadingViewId(), loadMoreStatus == STATUS_LOADING);
        showPart(holder, getLoadFailViewId(), loadMoreStatus == STATUS_FAIL);
        showPart(holder, getLoadEndViewId(), loadMoreStatus == STATUS_END);
    }

    private void showPart(BaseViewHolder holder, @IdRes int viewId, boolean visible) {
        View view = holder.getView(viewId);
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The row view, inflated from getLayoutId by default.
     */
    public View createView(ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(getLayoutId(), parent, false);
    }

    @LayoutRes
    protected abstract int getLayoutId();

    @IdRes
    protected abstract int getLoadingViewId();

    @IdRes
    protected abstract int getLoadFailViewId();

    @IdRes
    protected abstract int getLoadEndViewId();
}
