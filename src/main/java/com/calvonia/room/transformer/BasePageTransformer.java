/*
 * Runs the delegate, which defaults to NonPageTransformer.DEFAULT and is skipped when null, and
 * then the subclass's applyTransformation on each page, so the subclass sets its values last and
 * overrides any property the delegate also set.
 */
package com.calvonia.room.transformer;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public abstract class BasePageTransformer implements ViewPager.PageTransformer {

    protected ViewPager.PageTransformer delegate = NonPageTransformer.DEFAULT;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void transformPage(View view, float position) {
        if (delegate != null) {
            delegate.transformPage(view, position);
        }
        applyTransformation(view,position);
    }

    protected abstract void applyTransformation(View view, float position);

}
