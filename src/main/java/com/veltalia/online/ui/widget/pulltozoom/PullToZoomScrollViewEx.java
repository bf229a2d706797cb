/*
 * Wraps a ScrollView whose content starts with a header container holding the zoom view under the
 * header view, followed by the scroll content. onInterceptTouchEvent watches for a downward pull
 * at the scroll top and takes over the gesture. onTouchEvent then grows the header container by
 * half the pull and animates it back to headerHeight on release. setHeaderLayoutParams must be
 * called with a positive pixel height before any zoom can start.
 */
package com.veltalia.online.ui.widget.pulltozoom;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * A ScrollView whose content starts with a header: the zoom view with the header view on top of
 * it. Pulled down at the top, the header grows by half the pull, so the zoom view zooms; on
 * release it springs back to the height given by setHeaderLayoutParams.
 */
public class PullToZoomScrollViewEx extends LinearLayout {

    private final ScrollView rootView;
    private final LinearLayout scrollContainer;
    private final FrameLayout headerContainer;
    private final int touchSlop;
    private View headerView;
    /**
     * The header's resting height, set from setHeaderLayoutParams; MATCH_PARENT or WRAP_CONTENT
     * give a value of 0 or below, which turns zooming off.
     */
    private int headerHeight;

    /**
     * Where the finger was pressed, moved to the point where zooming starts so the growth begins
     * from zero.
     */
    private float startY;
    private boolean zooming = false;

    public PullToZoomScrollViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        rootView = new ScrollView(context);
        // With over-scroll off, the edge glow does not show while the header stretches.
        rootView.setOverScrollMode(OVER_SCROLL_NEVER);
        scrollContainer = new LinearLayout(context);
        scrollContainer.setOrientation(VERTICAL);
        headerContainer = new FrameLayout(context);
        scrollContainer.addView(headerContainer);
        rootView.addView(scrollContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        headerContainer.addView(headerView);
    }

    /**
     * The zoom view lies under the header view and fills the header.
     */
    public void setZoomView(View zoomView) {
        // Index 0 puts the zoom view behind any header view already added.
        headerContainer.addView(zoomView, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setScrollContentView(View contentView) {
        scrollContainer.addView(contentView);
    }

    public View getHeaderView() {
        return headerView;
    }

    public View getPullRootView() {
        return rootView;
    }

    public void setHeaderLayoutParams(LinearLayout.LayoutParams layoutParams) {
        headerHeight = layoutParams.height;
        headerContainer.setLayoutParams(layoutParams);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startY = ev.getY();
            zooming = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && headerHeight > 0
                && rootView.getScrollY() == 0 && ev.getY() - startY > touchSlop) {
            zooming = true;
            startY = ev.getY();
        }
        // Returning true takes the rest of the gesture away from the children and sends it to
        // onTouchEvent.
        return zooming;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!zooming) {
            // Not zooming: the ScrollView child keeps its normal scrolling.
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Half the pull is added and negative pulls count as 0, so the header never
                // shrinks below rest: with headerHeight 400, a finger 100 px below startY gives
                // 450.
                setHeaderHeight(headerHeight + (int) Math.max(0, (ev.getY() - startY) / 2));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                zooming = false;
                // Runs from the current stretched height back to the rest height.
                ValueAnimator animator = ValueAnimator.ofInt(headerContainer.getLayoutParams().height, headerHeight);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        setHeaderHeight((Integer) animation.getAnimatedValue());
                    }
                });
                animator.setDuration(200).start();
                break;
            default:
                break;
        }
        // All events of a zoom gesture are consumed here.
        return true;
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams layoutParams = headerContainer.getLayoutParams();
        layoutParams.height = height;
        headerContainer.setLayoutParams(layoutParams);
    }
}
