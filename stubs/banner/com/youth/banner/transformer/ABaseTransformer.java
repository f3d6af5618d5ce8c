// Stand-in for Banner 1.4 (com.youth.banner): base page transformer, written from the app's callers.
package com.youth.banner.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A ViewPager page transformer whose subclasses only say how one page looks at a position
 * (0 centred, -1 left, 1 right).
 */
public abstract class ABaseTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        onTransform(page, position);
    }

    protected abstract void onTransform(View page, float position);
}
