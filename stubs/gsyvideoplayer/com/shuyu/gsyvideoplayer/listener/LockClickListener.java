// Stand-in for GSYVideoPlayer 6.x (com.shuyu.gsyvideoplayer): lock button listener, written from the app's callers.
package com.shuyu.gsyvideoplayer.listener;

import android.view.View;

/**
 * Told when the fullscreen lock button is clicked, with the new lock state.
 */
public interface LockClickListener {

    void onClick(View view, boolean lock);
}
