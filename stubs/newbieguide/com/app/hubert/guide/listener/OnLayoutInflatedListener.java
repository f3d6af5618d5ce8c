// Stand-in for NewbieGuide (com.app.hubert.guide): page layout callback, written from the app's callers.
package com.app.hubert.guide.listener;

import android.view.View;

import com.app.hubert.guide.core.Controller;

/**
 * Called with a page's inflated layout once it is in the overlay, so the app can adjust it.
 */
public interface OnLayoutInflatedListener {
    void a(View view, Controller controller);
}
