/*
 * Callback contract with start, update and end notifications for implementers.
 */
package com.widget.imageview;

public interface ImageCallback {
    void onStart();

    void onUpdate();

    void onEnd();
}
