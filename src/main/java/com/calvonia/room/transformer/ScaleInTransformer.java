package com.calvonia.room.transformer;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

public class ScaleInTransformer extends BasePageTransformer {

    private float minScale = 0.85f;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void applyTransformation(View view, float position) {
        int pageWidth = view.getWidth();
        // Pivots are reset to the centre on every call because the branches below move pivotX.
        view.setPivotY(view.getHeight() / 2);
        view.setPivotX(pageWidth / 2);

        // Pages more than one width away stay at minScale, pivoted on the edge nearest the current
        // page.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setScaleX(minScale);
            view.setScaleY(minScale);
            view.setPivotX(pageWidth);
        } else if (position <= 1) { // [-1,1]
            // Modify the default slide transition to shrink the page as well
            if (position < 0) {
                //缩放比例在1---0.85之间
                float scaleFactor = minScale + (1 - minScale) * (1 + position);
                // Example: position -0.5 gives 0.85 + 0.15 * 0.5 = 0.925, with the pivot at 75% of
                // the width.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setPivotX(pageWidth * (0.5f + 0.5f * (-position)));
            } else {
                //缩放比例在0.85---1之间
                float scaleFactor = minScale + (1 - minScale) * (1 - position);
                // Example: position 0.5 also gives 0.925, with the pivot at 25% of the width.
                // Position 0 gives full size.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
                view.setPivotX(pageWidth * (0.5f * (1 - position)));
            }
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setPivotX(0);
            view.setScaleX(minScale);
            view.setScaleY(minScale);
        }

    }

}
