package com.calvonia.classroom.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calvonia.base.fragment.BaseFragment;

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

}
