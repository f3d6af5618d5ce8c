// Stand-in for NewbieGuide (com.app.hubert.guide): guide shown/removed callback, written from the app's callers.
package com.app.hubert.guide.listener;

import com.app.hubert.guide.core.Controller;

/**
 * a is called when the guide is shown, before its first page; b when it is removed.
 */
public interface OnGuideChangedListener {
    void a(Controller controller);

    void b(Controller controller);
}
