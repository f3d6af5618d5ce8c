// Stand-in for BaseRecyclerViewAdapterHelper 2.x (com.chad.library): item appear animation, written from the app's callers.
package com.chad.library.adapter.base.animation;

import android.animation.Animator;
import android.view.View;

/**
 * Gives the animators a BaseQuickAdapter starts on a row view when the row first comes into
 * view (see BaseQuickAdapter.openLoadAnimation).
 */
public interface BaseAnimation {

    Animator[] getAnimators(View view);
}
