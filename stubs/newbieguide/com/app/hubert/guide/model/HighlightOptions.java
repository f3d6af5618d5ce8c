// Stand-in for NewbieGuide (com.app.hubert.guide): options of one highlight, written from the app's callers.
package com.app.hubert.guide.model;

import android.view.View;

/**
 * What a highlight does beyond being drawn: the click listener for taps inside it. Built with
 * Builder().a(listener).a().
 */
public class HighlightOptions {
    private final View.OnClickListener onClickListener;

    private HighlightOptions(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public static class Builder {
        private View.OnClickListener onClickListener;

        public Builder a(View.OnClickListener listener) {
            this.onClickListener = listener;
            return this;
        }

        public HighlightOptions a() {
            return new HighlightOptions(onClickListener);
        }
    }
}
