package com.veltalia.online.adapter;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Keeps the default slide for the current page moving left. The page entering from the right stays
 * in place, fades in and grows from MIN_SCALE.
 */
public final class PageZoomTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) {
            // [-Infinity,-1)
            // This page is way off-screen to the left.
            view.setAlpha(0f);

        } else if (position <= 0) {
            // [-1,0]
            // Use the default slide transition when moving to the left page
            view.setAlpha(1f);
            // Reset translation and scale, because this view may still carry values from when it
            // sat in the (0,1] range.
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);

        } else if (position <= 1) {
            // (0,1]
            // Fade the page out.
            view.setAlpha(1 - position);

            // Counteract the default slide transition
            view.setTranslationX(pageWidth * -position);

            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            // Example: at position 0.5, scale = 0.75 + 0.25 * 0.5 = 0.875 and alpha = 0.5. At 1
            // the page is 0.75 and fully transparent.
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

        } else {
            // (1,+Infinity]
            // This page is way off-screen to the right.
            view.setAlpha(0f);
        }
    }
}
