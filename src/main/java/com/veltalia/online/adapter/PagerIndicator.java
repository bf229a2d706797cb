/*
 * Builds an image slideshow with page dots inside an Activity's layout. setPages decodes each
 * drawable into a stretched ImageView, appends the caller's view as the final page, and then calls
 * setupViewPager before setupIndicators. The context must be an Activity whose layout holds both
 * viewPager_lib and indicatorGroup_lib. Dot state is kept in step with the pager by
 * pageChangeListener, which reads indicatorDots and the two drawable ids that applyShape chooses.
 * indicatorShape is not assigned in this class, so applyShape receives null.
 */
package com.veltalia.online.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veltalia.online.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class PagerIndicator {
    private Context mContext;
    private ViewPager viewPager;
    private int indicatorHeight;
    private int indicatorWidth;
    private IndicatorShape indicatorShape;
    public enum IndicatorShape {
        RECT,
        OVAL
    }
    private int unselectedResId;
    private int selectedResId;
    private List<View> pageViews;
    private LinearLayout indicatorLayout;
    private View[] indicatorDots;
    private PageListAdapter pagerAdapter;

    public PagerIndicator(Context context) {
        mContext = context;
    }

    /**
     * n drawables give n + 1 pages and n + 1 dots, so three drawables give four pages with dot 0
     * selected.
     */
    public void setPages(int[] pageDrawables, View indexPage) {
        pageViews = new ArrayList<>();
        for (int i = 0; i < pageDrawables.length; i++) {
            ImageView imageView = new ImageView(mContext);
            imageView.setImageBitmap(loadBitmap(mContext, pageDrawables[i]));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            pageViews.add(imageView);
        }
        pageViews.add(indexPage);
        setup();
    }

    private void setup() {
        setupViewPager();
        setupIndicators();
    }

    private void setupViewPager() {
        // The cast throws ClassCastException unless the context is an Activity.
        viewPager = (ViewPager) ((Activity)mContext).findViewById(R.id.viewPager_lib);
        // Reverse drawing order puts left-hand pages on top, so the sliding page covers the
        // shrinking page to its right.
        viewPager.setPageTransformer(true, new PageZoomTransformer());
        pagerAdapter = new PageListAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        // The listener is a field initializer, so it is already set when this runs.
        viewPager.addOnPageChangeListener(pageChangeListener);
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            // Pages and dots share indexes and length, so exactly one dot gets the selected
            // drawable.
            for (int i=0; i<indicatorDots.length; i++) {
                if (i == position) {
                    indicatorDots[i].setBackgroundResource(selectedResId);
                }
                else {
                    indicatorDots[i].setBackgroundResource(unselectedResId);
                }
            }
        }
    };

    private void setupIndicators() {
        applyShape(indicatorShape);

        indicatorLayout = (LinearLayout) ((Activity)mContext).findViewById(R.id.indicatorGroup_lib);
        indicatorDots = new View[pageViews.size()];

        // All dots share this one params object, which sets their pixel size and a 15 px right
        // margin.
        LinearLayout.LayoutParams indicatorParams =
                new LinearLayout.LayoutParams(indicatorWidth, indicatorHeight);
        indicatorParams.setMargins(0, 0, 15, 0);
        for (int i=0; i<indicatorDots.length; i++) {
            indicatorDots[i] = new View(mContext);
            // This matches the pager's starting page 0 before any selection event fires.
            if (i == 0) {
                indicatorDots[i].setBackgroundResource(selectedResId);
            }
            else {
                indicatorDots[i].setBackgroundResource(unselectedResId);
            }
            indicatorDots[i].setLayoutParams(indicatorParams);
            indicatorLayout.addView(indicatorDots[i]);
        }
    }

    /**
     * Width and height are filled only while still 0, so earlier values are kept. OVAL gives
     * 15×15, RECT gives 40×5, and null gives 15×15 with the rect drawables.
     */
    private void applyShape(IndicatorShape shape) {
        if (shape != null) {
            if (shape == IndicatorShape.OVAL) {
                indicatorWidth = indicatorWidth == 0 ? 15 : indicatorWidth;
                indicatorHeight = indicatorHeight == 0 ? 15 : indicatorHeight;
                selectedResId = R.drawable.shape_indicator_selected_oval;
                unselectedResId = R.drawable.shape_indicator_unselected_oval;
            }
            else if (shape == IndicatorShape.RECT) {
                indicatorWidth = indicatorWidth == 0 ? 40 : indicatorWidth;
                indicatorHeight = indicatorHeight == 0 ? 5 : indicatorHeight;
                selectedResId = R.drawable.shape_indicator_selected_rect;
                unselectedResId = R.drawable.shape_indicator_unselected_rect;
            }
        }
        else {
            indicatorWidth = indicatorWidth == 0 ? 15 : indicatorWidth;
            indicatorHeight = indicatorHeight == 0 ? 15 : indicatorHeight;
            selectedResId = R.drawable.shape_indicator_selected_rect;
            unselectedResId = R.drawable.shape_indicator_unselected_rect;
        }
    }

    /**
     * Decodes in RGB_565, which uses two bytes per pixel and has no alpha, and returns null if the
     * stream cannot be decoded. A failed close is only logged, and the bitmap is still returned.
     */
    public static Bitmap loadBitmap(Context context, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inPurgeable = true;
        options.inInputShareable = true;
        InputStream is = context.getResources().openRawResource(resId);
        Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
        try {
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }
}
