// Stand-in for FlycoTabLayout 2.x (com.flyco.tablayout): the tab click callback, written from the app's callers.
package com.flyco.tablayout.listener;

/**
 * Told when a tab is clicked: onTabSelect for a tab that was not current, onTabReselect for the
 * current one.
 */
public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
