package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calvonia.base.fragment.BaseFragment;
import com.calvonia.network.exception.ApiException;

public class BaseMediaFragment extends BaseFragment {

    private String tag;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The tag is built from toString() on first use and then cached, so one instance always
     * reports the same tag.
     */
    @Override
    protected String getFragmentTag() {
        if (TextUtils.isEmpty(tag)) {
            tag = toString();
        }
        return tag;
    }

    /*
     * Player hooks: the host screen calls them as the shared background player changes state for
     * this fragment's media. A media fragment overrides the ones it shows; the others do nothing.
     */

    public void onPlayReady() {
    }

    public void onPlayLoading() {
    }

    public void onPlayResumed() {
    }

    public void onDurationChanged(long duration) {
    }

    public void onPaused(long position) {
    }

    public void onStopped(long position) {
    }

    public void onPlayCompleted() {
    }

    public void onProgressUpdate(long currentPosition, long totalDuration) {
    }

    public void onPlayError(ApiException error) {
    }

    public void onBuffering() {
    }

    public void onIdle() {
    }

    public void onReleased() {
    }

}
