/*
 * A LinearLayout that animates its own height between a collapsed height, retractHeight, and a
 * full height, viewHeight. The full height is taken from the first measurement after construction
 * unless it was set earlier. expand, collapse and toggle flip the expanded flag and run an
 * animator that rewrites the layout params' height on each frame. The layout starts in the
 * expanded state.
 */
package com.veltalia.online.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class ExpandLayout extends LinearLayout {

    private View contentView;
    private int viewHeight;
    private boolean expanded; // 当前是否为展开状态
    private long animationDuration; // 伸展和收缩动画时间
    private float retractHeight = 0f;

    public int getViewHeight() {
        return viewHeight;
    }

    public void setViewHeight(int viewHeight) {
        this.viewHeight = viewHeight;
    }

    public ExpandLayout(final Context context) {
        this(context, null);
    }

    public ExpandLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExpandLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        contentView = this;
        expanded = true;
        animationDuration = 200;
        captureMeasuredHeight();
    }

    /**
     * 设置动画间隔
     *
     * @param animationDuration 动画间隔
     */
    public void setAnimationDuration(long animationDuration) {
        this.animationDuration = animationDuration;
    }

    public void setRetractHeight(float retractHeight) {
        this.retractHeight = retractHeight;
    }

    /**
     * 获取布局高度
     */
    private void captureMeasuredHeight() {
        // Posting defers the read until after the view has been measured; a viewHeight set earlier
        // through setViewHeight is kept, since the runnable only fills in a value of zero or less.
        contentView.post(new Runnable() {

            @Override
            public void run() {
                if (viewHeight <= 0) {
                    viewHeight = contentView.getMeasuredHeight();
                }
            }
        });
    }

    /**
     * 设置布局高度
     *
     * @param view   view
     * @param height 高度
     */
    public static void setLayoutHeight(View view, int height) {
        // The view must already have layout params, that is, be attached to a parent, or this
        // throws.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.requestLayout();
    }

    /**
     * 动画
     *
     * @param time 时间
     */
    private void animate(long time) {
        final ValueAnimator valueAnimator;
        if (expanded) {
            // The caller has already changed the flag, so true means grow to the full height and
            // false means shrink to retractHeight.
            valueAnimator = ValueAnimator.ofFloat(retractHeight, viewHeight);
        } else {
            valueAnimator = ValueAnimator.ofFloat(viewHeight, retractHeight);
        }
        // Half the time is a delay and half is movement, e.g. the default 200 ms waits 100 ms and
        // then animates for 100 ms.
        valueAnimator.setDuration(time / 2);
        valueAnimator.setStartDelay(time / 2);

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) valueAnimator.getAnimatedValue();
                // Animated heights are truncated to whole pixels.
                setLayoutHeight(contentView, value.intValue());
            }
        });
        valueAnimator.start();
    }

    /**
     * 是否展开
     *
     * @return 状态
     */
    public boolean isExpanded() {
        return expanded;
    }


    /**
     * 收缩
     */
    public void collapse() {
        expanded = false;
        animate(animationDuration);
    }

    /**
     * 展开
     */
    public void expand() {
        expanded = true;
        animate(animationDuration);
    }

    /**
     * 展开或收缩
     */
    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }
}
