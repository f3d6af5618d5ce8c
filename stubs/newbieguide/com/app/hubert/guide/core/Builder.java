// Stand-in for NewbieGuide (com.app.hubert.guide): guide builder, written from the app's callers.
package com.app.hubert.guide.core;

import android.app.Activity;

import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects a guide: a(String) its label, under which "shown" is remembered; a(boolean) whether
 * to show it again though shown before; a(listener); a(GuidePage) the pages in order; a() shows
 * it and returns its Controller.
 */
public class Builder {
    private final Activity activity;
    private final List<GuidePage> guidePages = new ArrayList<>();
    private String label;
    private boolean alwaysShow;
    private OnGuideChangedListener onGuideChangedListener;

    public Builder(Activity activity) {
        this.activity = activity;
    }

    public Builder a(String label) {
        this.label = label;
        return this;
    }

    public Builder a(boolean alwaysShow) {
        this.alwaysShow = alwaysShow;
        return this;
    }

    public Builder a(OnGuideChangedListener listener) {
        this.onGuideChangedListener = listener;
        return this;
    }

    public Builder a(GuidePage page) {
        guidePages.add(page);
        return this;
    }

    public Controller a() {
        Controller controller = new Controller(activity, label, alwaysShow, onGuideChangedListener, guidePages);
        controller.show();
        return controller;
    }
}
