/*
 * A ViewPager whose swiping stays off until setScrollable(true); while scrollEnabled is false it
 * neither intercepts nor handles touches, so drags reach the page contents instead.
 */
package com.veltalia.online.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 自定义的可控制滑动的ViewPager
 */
public class CustomViewPager extends ViewPager {

    private boolean scrollEnabled; // 是否允许滚动

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) {
            // Returning false declines the gesture, so the pager never starts a drag.
            return false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!scrollEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    public void setScrollable(boolean scrollable) {
        scrollEnabled = scrollable;
    }
}
