// Stand-in for NewbieGuide (com.app.hubert.guide): guide controller, written from the app's callers.
package com.app.hubert.guide.core;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.Context;
import android.view.ViewGroup;

import com.app.hubert.guide.listener.OnGuideChangedListener;
import com.app.hubert.guide.model.GuidePage;

import java.util.List;

/**
 * Shows a guide's pages one at a time as an overlay on the activity's decor view: a(int) shows
 * the page at that index, b() removes the guide. Closing a page shows the next one, and closing
 * the last removes the guide. A guide with a label is shown once unless it is set to show always.
 */
public class Controller {
    private static final String PREFS = "NewbieGuide";

    private final Activity activity;
    private final String label;
    private final boolean alwaysShow;
    private final OnGuideChangedListener listener;
    private final List<GuidePage> guidePages;
    private GuideLayout currentLayout;
    private int current = -1;
    private boolean showing;

    Controller(Activity activity, String label, boolean alwaysShow, OnGuideChangedListener listener, List<GuidePage> guidePages) {
        this.activity = activity;
        this.label = label;
        this.alwaysShow = alwaysShow;
        this.listener = listener;
        this.guidePages = guidePages;
    }

    void show() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (label != null && !alwaysShow && prefs.getBoolean(label, false)) {
            return;
        }
        if (guidePages.isEmpty()) {
            return;
        }
        // Posted, so the highlighted views have been laid out when their bounds are read.
        activity.getWindow().getDecorView().post(() -> {
            if (label != null) {
                prefs.edit().putBoolean(label, true).apply();
            }
            showing = true;
            if (listener != null) {
                listener.a(this);
            }
            a(0);
        });
    }

    public void a(int page) {
        GuidePage guidePage = guidePages.get(page);
        removeCurrentLayout();
        current = page;
        currentLayout = new GuideLayout(activity, guidePage, this);
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.addView(currentLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        currentLayout.bindPage();
    }

    public void b() {
        if (!showing) {
            return;
        }
        showing = false;
        removeCurrentLayout();
        if (listener != null) {
            listener.b(this);
        }
    }

    /** Called when the current page is closed by a click id or a tap anywhere. */
    void showNextPage() {
        if (current < guidePages.size() - 1) {
            a(current + 1);
        } else {
            b();
        }
    }

    private void removeCurrentLayout() {
        if (currentLayout != null && currentLayout.getParent() instanceof ViewGroup) {
            ((ViewGroup) currentLayout.getParent()).removeView(currentLayout);
        }
        currentLayout = null;
    }
}
