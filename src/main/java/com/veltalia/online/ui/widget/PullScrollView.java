/*
 * A ScrollView with a pull-down effect: when the user drags down at the top, the first child and a
 * separately supplied header are moved by direct layout calls, the header at half the content's
 * rate. On release both snap back with a 200 ms translate animation. pullLimit caps the drag and
 * releaseOffset limits how far the content may move relative to the header's bottom, both read
 * from XML attributes. A release after the header moved more than 100 px calls the OnTurnListener,
 * and setHeader must come before the first touch because ACTION_DOWN reads the header's bounds.
 */
package com.veltalia.online.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

import com.veltalia.online.R;

public class PullScrollView extends ScrollView {

    /**
     * UP and DOWN hold the first direction of a drag until the view is back at scroll position 0;
     * NORMAL means no direction has been chosen yet.
     */
    private enum PullState {UP, DOWN, NORMAL}

    private static final String TAG = "PullScrollView";

    private View mContentView;

    /**
     * Resting bounds of the content, captured on the first pulling move and emptied by
     * resetPosition; empty means no pull is under way.
     */
    private Rect contentRect = new Rect();

    private PointF touchStart = new PointF();

    private int pullLimit;  // 头部的顶边可以拉到几个像素
    private int releaseOffset; // 距离底部的多少像素可以放开

    private int headerTopOrigin; // 原来header顶边位置
    private int headerBottomOrigin; // 原来header底边位置
    private int headerTopCurrent; // 现在header的顶边位置
    private int headerBottomCurrent; // 现在header的底边位置

    private View header;

    private boolean pulling = false; // 是否正在拖动
    private boolean atTop = false; // 是否位于ScrollView顶部，是否可以拖下来

    private OnTurnListener turnListener;
    private PullState state = PullState.NORMAL;

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public PullScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * 读取配置
     *
     * @param context 上下文
     * @param attrs   索引
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.PullScrollView);
            if (ta != null) {
                // A missing attribute stores -1.
                pullLimit = (int) ta.getDimension(R.styleable.PullScrollView_psv_pullLimit, -1);
                releaseOffset = (int) ta.getDimension(R.styleable.PullScrollView_psv_releaseOffset, -1);
                ta.recycle();
            }
        }
    }

    /**
     * 设置头部
     * @param header 头部
     */
    public void setHeader(View header) {
        this.header = header;
    }

    /**
     * 设置监听事件
     * @param listener 监听者
     */
    public void setOnTurnListener(OnTurnListener listener) {
        turnListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Only the first child is moved; with no child, onTouchEvent skips the pull logic and
            // acts as a plain ScrollView.
            mContentView = getChildAt(0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (getScrollY() == 0) {
            atTop = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Running the pull logic during interception lets a pull start over touchable children. A
        // true result takes the rest of the gesture from them.
        // Only a pull in progress is taken; otherwise the ScrollView decides, so taps reach them.
        return onTouchEvent(ev) && pulling ? true : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isActive;
        if (mContentView != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart.set(ev.getX(), ev.getY());
                    // The header origins are refreshed on each new touch, so resetPosition returns
                    // the header to where it was when this gesture began.
                    headerTopCurrent = headerTopOrigin = header.getTop();
                    headerBottomCurrent = headerBottomOrigin = header.getBottom();
                    return super.onTouchEvent(ev);
                // A gesture taken by a parent springs back as a release does.
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (isPullActive()) {
                        resetPosition();
                    }
                    if (getScrollY() == 0) {
                        state = PullState.NORMAL;
                    }
                    pulling = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    float y = Math.abs(ev.getY() - touchStart.y);
                    float x = Math.abs(ev.getX() - touchStart.x);
                    // A move counts only after more than 10 px of vertical travel that also
                    // exceeds the horizontal travel, e.g. dx 30 and dy 20 is ignored.
                    if (y > 10 && y > x) {
                        header.clearAnimation();
                        mContentView.clearAnimation();
                        handlePull(ev);
                    }
                    break;
                default:
                    break;
            }
        }

        isActive = pulling;
        // During a pull the event is consumed here and never reaches ScrollView, so the content
        // does not scroll at the same time; otherwise ScrollView handles it, and any exception it
        // throws is logged with a false result.
        if (!pulling) {
            try {
                isActive = super.onTouchEvent(ev);
            } catch (final Exception exc) {

                Log.w(TAG, exc);
            }
        }
        return isActive;
    }

    /**
     * 实现拉（划）操作
     *
     * @param ev MotionEvent
     */
    private void handlePull(MotionEvent ev) {
        if (getScrollY() == 0) {
            state = PullState.NORMAL;
            // Re-anchoring at the top means a drag that first scrolled the view back up pulls only
            // by the distance moved after reaching 0, e.g. reaching the top with the finger at y
            // 800 and moving on to 900 gives raw 100.
            if (atTop) {
                atTop = false;
                touchStart.y = ev.getY();
            }
        }
        float raw = ev.getY() - touchStart.y;
        if (raw < 0 && state == PullState.NORMAL) {
            state = PullState.UP;
        } else if (raw > 0 && state == PullState.NORMAL) {
            state = PullState.DOWN;
        }
        float currentOffset = raw;
        // An upward drag never pulls and leaves ScrollView to scroll; a downward one clamps the
        // offset to between 0 and pullLimit.
        if (state == PullState.UP) {
            if (!(currentOffset < 0)) {
                currentOffset = 0;
            }
            pulling = false;
        } else if (state == PullState.DOWN) {
            if (getScrollY() <= raw) {
                pulling = true;
            }
            if (currentOffset < 0) {
                currentOffset = 0;
            } else {
                if (currentOffset > pullLimit) {
                    currentOffset = pullLimit;
                }
            }
        }
        if (pulling) {
            if (contentRect.isEmpty()) {
                contentRect.set(mContentView.getLeft(), mContentView.getTop(), mContentView.getRight(),
                                mContentView.getBottom());
            }
            // The content moves half the clamped drag and the header a quarter, e.g. raw 200 with
            // pullLimit 300 moves the content 100 px and the header 50 px.
            currentOffset = currentOffset * 0.5f;
            float headerOffset = currentOffset * 0.5f;

            headerTopCurrent = (int) (headerTopOrigin + headerOffset);
            headerBottomCurrent = (int) (headerBottomOrigin + headerOffset);
            int limitMaxY = headerBottomCurrent - releaseOffset;
            int newTop = (int) (contentRect.top + currentOffset);
            int newBot = (int) (contentRect.bottom + currentOffset);

            // A frame that would push the content top past the header bottom minus releaseOffset
            // is skipped, leaving both views where the last accepted frame put them.
            if (newTop <= limitMaxY) {
                mContentView.layout(contentRect.left, newTop, contentRect.right, newBot);

                header.layout(header.getLeft(), headerTopCurrent, header.getRight(),
                              headerBottomCurrent);
            }

        }
    }

    /**
     * 恢复原位
     */
    private void resetPosition() {
        // Each view is laid out back at its resting bounds at once, and a 200 ms translate
        // animation plays over that jump.
        TranslateAnimation animation = new TranslateAnimation(0, 0,
                Math.abs(headerTopOrigin - headerTopCurrent), 0);
        animation.setDuration(200);
        header.startAnimation(animation);
        header.layout(header.getLeft(), headerTopOrigin, header.getRight(), headerBottomOrigin);

        animation = new TranslateAnimation(0, 0, mContentView.getTop(), contentRect.top);
        animation.setDuration(200);
        mContentView.startAnimation(animation);
        mContentView.layout(contentRect.left, contentRect.top, contentRect.right,
                            contentRect.bottom);

        contentRect.setEmpty();

        // 疑似被下拉动作
        if (headerTopCurrent > headerTopOrigin + 100 && turnListener != null) {
            turnListener.onTurn();
        }
    }

    /**
     * 动画活动
     * @return 活动标志
     */
    private boolean isPullActive() {
        // Both a captured rect and an active pull are required, so a release after an upward or
        // too-short drag skips the reset.
        return !contentRect.isEmpty() && pulling;
    }

    public interface OnTurnListener {

        void onTurn();

    }
}
