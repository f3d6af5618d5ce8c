/*
 * Defers a subclass's data load until its view exists and the user can see it, and runs the load
 * once unless a subclass sets pendingLoad back to true. onActivityCreated and setUserVisibleHint
 * each record one condition and call tryLoadData, so whichever arrives last triggers loadData.
 * Before that, onCreate hands any arguments to parseArguments. The created view is cached and
 * reused when the view is recreated.
 */
package com.calvonia.base.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * 需要懒加载的fragment类
 *
 *  如何使用
 *   1. 继承该类之后，在parseArguments() 获取argument
 *   2. 在loadData() 中请求数据
 *
 */

public abstract class BaseLazyFragment extends BaseFragment {

    /**
     * Kept across onDestroyView, so a fragment coming back from the back stack reuses the same
     * view tree instead of building a new one.
     */
    private View rootView;

    protected boolean userVisible;
    protected boolean viewCreated;
    protected boolean pendingLoad = true;
    private boolean destroyed = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed = false;
        if (getArguments() != null) {
            parseArguments(getArguments());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = createView(inflater, container);
        } else {
            // A view can have only one parent; detaching it from the old container avoids
            // IllegalStateException when the framework adds it again.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        viewCreated = true;
        tryLoadData();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // This hint can arrive before the view exists; tryLoadData then returns early and
        // onActivityCreated retries.
        if (getUserVisibleHint()) {
            userVisible = true;
            tryLoadData();
        } else {
            userVisible = false;
            onInvisible();
        }
    }

    protected void onInvisible() {

    }

    protected void tryLoadData() {
        if (!viewCreated || !userVisible || !pendingLoad) {
            return;
        }
        // pendingLoad is cleared only after loadData returns, so a throw from loadData leaves the
        // load pending for the next attempt.
        loadData();
        pendingLoad = false;
    }


    protected abstract View createView(LayoutInflater inflater, ViewGroup container);

    protected abstract void parseArguments(@NonNull Bundle arguments);

    protected abstract void loadData();


}
