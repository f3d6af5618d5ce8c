// Stand-in for NewbieGuide (com.app.hubert.guide): entry point, written from the app's callers.
package com.app.hubert.guide;

import android.app.Activity;

import com.app.hubert.guide.core.Builder;

/**
 * Starts building a guide overlay for an activity; a is the obfuscated name the app calls.
 */
public final class NewbieGuide {
    private NewbieGuide() {
    }

    public static Builder a(Activity activity) {
        return new Builder(activity);
    }
}
