/*
 * Base for home-page tabs that keeps one content view per fragment instance and loads data once.
 * onCreateView builds the view through createContentView the first time and returns the cached
 * view afterwards. onActivityCreated calls loadData only while dataLoaded is false. onDestroyView
 * detaches the cached view from its parent so it can be reused.
 */
package com.calvonia.main.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvonia.base.fragment.BaseFragment;

public abstract class BaseHomeLectureFragment extends BaseFragment {

    public View contentView;
    public boolean dataLoaded = false;
    public boolean userVisible = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Stores the latest visibility hint in a public field for subclasses to read. Nothing in
        // this class acts on it.
        userVisible = isVisibleToUser;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = createContentView(inflater, container);
        }
        return contentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // dataLoaded outlives view recreation, so returning to the tab reuses the loaded data
        // instead of requesting it again.
        if (!dataLoaded) {
            loadData();
            dataLoaded = true;
        }
    }

    @Override
    public void onDestroyView() {
        ((ViewGroup) contentView.getParent()).removeView(contentView);
        super.onDestroyView();
    }

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container);

    public abstract void loadData();
}
