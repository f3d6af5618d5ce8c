// Stand-in for Banner 1.4 (com.youth.banner): the page click callback, written from the app's callers.
package com.youth.banner.listener;

/**
 * Told which banner page was clicked; position indexes the list last given to Banner.update.
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
