/*
 * Places semi-transparent black views under translucent status and navigation bars. The
 * constructor works out translucency from theme attributes and window flags, which are read only
 * on KitKat and later. It then builds a SystemBarConfig that measures bar sizes and screen shape,
 * and adds a hidden tint view to the decor view for each translucent bar. A static initializer
 * reads a system property through reflection, and checkNavigationBar lets that property override
 * the platform resource. setStatusBarVisible and setStatusBarBackground change the status tint
 * only when it was created.
 */
package com.veltalia.online.ui.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.lang.reflect.Method;

/**
 * 共享模式:如果SDK大于等于19则引入VIEW
 */
public class SystemBarTint {

    private final SystemBarConfig config; //系统条件配置
    private boolean statusBarTranslucent; //状态条是否是半透明
    private boolean navBarTranslucent;// 导航条是否是半透明
    private View statusBarView;
    private View navBarView;
    /**
     * Stored on each call, but the status view's visibility changes only when the status bar is
     * translucent.
     */
    private boolean statusBarVisible;

    /**
     * Stays null below KitKat or when reading fails; only the values "1" and "0" change the
     * navigation bar result.
     */
    private static String mainKeysFlag = null;

    static {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try {
                // android.os.SystemProperties is not public API, so its get method is reached
                // through reflection.
                Class<?> c = Class.forName("android.os.SystemProperties");
                Method get = c.getDeclaredMethod("get", String.class);
                get.setAccessible(true);
                mainKeysFlag = (String)get.invoke(null, "qemu.hw.mainkeys");
            } catch (Throwable e) {
                mainKeysFlag = null;
            }
        }
    }

    /**
     * 活动起作用
     * @param activity
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public SystemBarTint(Activity activity) {
        Window window = activity.getWindow();
        // The tint views are added straight to the decor view with FrameLayout params, so they sit
        // above the activity content.
        ViewGroup contentView = (ViewGroup) window.getDecorView();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {   //大于等于4.4版本(kitkat)
            // Index 0 is status and index 1 is navigation, in the order of this array; both
            // default to false.
            TypedArray typedArray = activity.obtainStyledAttributes(new int[]{android.R.attr.windowTranslucentStatus,
                    android.R.attr.windowTranslucentNavigation});
            try {
                statusBarTranslucent = typedArray.getBoolean(0, false);
                navBarTranslucent = typedArray.getBoolean(1, false);
            } finally {
                typedArray.recycle();
            }
            // The window flags can turn translucency on even when the theme does not; either
            // source is enough.
            WindowManager.LayoutParams winParams = window.getAttributes();
            int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            if ((winParams.flags & bits) != 0) {
                statusBarTranslucent = true;
            }
            bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
            if ((winParams.flags & bits) != 0) {
                navBarTranslucent = true;
            }
        }

        config = new SystemBarConfig(activity, statusBarTranslucent, navBarTranslucent);
        // Without a navigation bar, no navigation tint view is added and the status view gets no
        // right margin.
        if (!config.hasNavigationBar()) {
            this.navBarTranslucent = false;
        }

        if (statusBarTranslucent) {
            addStatusBarView(activity, contentView);
        }
        if (navBarTranslucent) {
            addNavBarView(activity, contentView);
        }
    }

    /**
     * check view visible
     *
     * @param statusBarVisible true: 展示 false:不展示
     */
    public void setStatusBarVisible(boolean statusBarVisible) {
        this.statusBarVisible = statusBarVisible;

        if (statusBarTranslucent) {
            // statusBarView exists only when the status bar is translucent; this guard avoids
            // touching a null view.
            statusBarView.setVisibility(statusBarVisible ? View.VISIBLE : View.GONE);
        }
    }

    public void setStatusBarBackground(int res) {
        if (statusBarTranslucent) {
            statusBarView.setBackgroundResource(res);
        }
    }

    /**
     * 引入状态条view
     *
     * @param context
     * @param contentView
     */
    private void addStatusBarView(Context context, ViewGroup contentView) {
        statusBarView = new View(context);
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, config.getStatusBarHeight());
        params.gravity = Gravity.TOP;
        // isTablet is also true in portrait, so the margin applies only to landscape screens under
        // 600dp wide, where the navigation view sits on the right.
        if (navBarTranslucent && !config.isTablet()) {
            params.rightMargin = config.getNavigationBarWidth();
        }
        statusBarView.setLayoutParams(params);
        // Alpha 0x99 is 153/255, which gives about 60% opaque black.
        statusBarView.setBackgroundColor(0x99000000);
        // Starts hidden; setStatusBarVisible(true) shows it.
        statusBarView.setVisibility(View.GONE);
        contentView.addView(statusBarView);
    }

    /**
     * 引入导航条view
     * @param context
     * @param contentView
     */
    private void addNavBarView(Context context, ViewGroup contentView) {
        navBarView = new View(context);
        FrameLayout.LayoutParams params;
        // On tablets or in portrait, the tint is a bottom strip of navigation-bar height;
        // otherwise it is a right-hand strip of navigation-bar width.
        if (config.isTablet()) {
            params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, config.getNavigationBarHeight());
            params.gravity = Gravity.BOTTOM;
        } else {
            params = new FrameLayout.LayoutParams(
                    config.getNavigationBarWidth(), ViewGroup.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.RIGHT;
        }

        navBarView.setLayoutParams(params);
        navBarView.setBackgroundColor(0x99000000);
        navBarView.setVisibility(View.GONE);
        contentView.addView(navBarView);
    }


    /**
     * 系统配置信息，包括状态条，导航条信息
     */
    public static class SystemBarConfig {

        private final int statusBarHeight; //状态条高度
        private final int mActionBarHeight; //活动条高度
        private final boolean hasNavBar; //是否有导航条
        private final int navBarHeight; //导航条高度
        private final int navBarWidth;  //导航条宽度
        private final boolean isPortrait; //是否竖屏
        private final float smallestWidthDp; //最小宽度
        private final boolean translucentStatus; //状态条是否半透明
        private final boolean translucentNavigation; //导航条是否半透明

        private SystemBarConfig(Activity activity, boolean translucentStatus, boolean translucentNavigation){
            Resources res = activity.getResources();
            // Must be set before resolveNavigationBarHeight runs, because that method picks the
            // portrait or landscape key from it.
            isPortrait = res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT; //竖屏:1
            smallestWidthDp = getSmallestWidth(activity);
            statusBarHeight = getInternalDimensionSize(res, "status_bar_height");
            mActionBarHeight = resolveActionBarHeight(activity);
            navBarHeight = resolveNavigationBarHeight(activity);
            navBarWidth = resolveNavigationBarWidth(activity);
            // Derived from the height, so a missing dimension resource or a false
            // checkNavigationBar counts as no navigation bar.
            hasNavBar = (navBarHeight > 0);
            this.translucentStatus = translucentStatus;
            this.translucentNavigation = translucentNavigation;
        }

        /**
         * 动态获取ActionBar高度
         * @param context
         * @return
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private int resolveActionBarHeight(Context context) {
            int result = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TypedValue tv = new TypedValue();
                context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
                // Converts the theme's actionBarSize from its stored unit to pixels using the
                // current display metrics.
                result = TypedValue.complexToDimensionPixelSize(tv.data,
                        context.getResources().getDisplayMetrics());
            }
            return result;
        }

        /**
         * 获取导航条高度信息
         * @param context
         * @return
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private int resolveNavigationBarHeight(Context context) {
            Resources res = context.getResources();
            int result = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (checkNavigationBar(context)) {
                    // Portrait and landscape use different platform dimension keys for the bar
                    // height.
                    String key = isPortrait ? "navigation_bar_height" : "navigation_bar_height_landscape";
                    result = getInternalDimensionSize(res, key);
                }
            }
            return result;
        }

        /**
         * 获取导航条宽度信息
         * @param context
         * @return
         */
        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private int resolveNavigationBarWidth(Context context) {
            int result = 0;
            Resources res = context.getResources();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (checkNavigationBar(context)) {
                    result = getInternalDimensionSize(res, "navigation_bar_width");
                }
            }
            return result;
        }

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        private boolean checkNavigationBar(Context context){
            boolean hasNavigationBar;
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the platform has no config_showNavigationBar bool.
            int resourceID = resources.getIdentifier("config_showNavigationBar","bool","android");
            if(resourceID != 0){
                hasNavigationBar = resources.getBoolean(resourceID);

                // The property overrides the resource: "1" means no bar and "0" means a bar; null
                // or any other value keeps the resource result.
                if ("1".equals(mainKeysFlag)){
                    hasNavigationBar = false;
                }else if ("0".equals(mainKeysFlag)){
                    hasNavigationBar = true;
                }
            }else{
                // Without the resource, a device that has no permanent menu key is assumed to have
                // an on-screen navigation bar.
                hasNavigationBar = !ViewConfiguration.get(context).hasPermanentMenuKey();
            }
            return hasNavigationBar;
        }

        /**
         * 获取动态资源Id相应的值
         * @param resources
         * @param key 动态资源id
         * @return
         */
        private int getInternalDimensionSize(Resources resources, String key) {
            int result = 0;
            int resourceId = resources.getIdentifier(key, "dimen", "android");
            // A key that does not resolve gives identifier 0, so the method returns 0.
            if (resourceId > 0) {
                result = resources.getDimensionPixelSize(resourceId);
            }
            return result;
        }

        @SuppressLint("NewApi")
        private float getSmallestWidth(Activity activity){
            float smallestWidth;

            DisplayMetrics metrics = new DisplayMetrics();

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                // Real metrics cover the whole display, including system bar areas; the branch
                // below reports only the app's area.
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            }else{
                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            }

            // Example: 1080×1920 px at density 3.0 gives 360×640 dp, so the smallest width is 360
            // dp.
            float widthdp = metrics.widthPixels / metrics.density;
            float heightdp = metrics.heightPixels / metrics.density;
            smallestWidth = Math.min(widthdp, heightdp);

            return smallestWidth;
        }

        //====================================================================
        public boolean isTablet(){
            // 1. 最小宽度大于600dp (table)
            // 2. 是竖屏方式
            return ((smallestWidthDp >= 600) || isPortrait);
        }

        public int getStatusBarHeight() {
            return statusBarHeight;
        }

        public boolean hasNavigationBar() {
            return hasNavBar;
        }

        public int getNavigationBarHeight() {
            return navBarHeight;
        }

        public int getNavigationBarWidth() {
            return navBarWidth;
        }

    }


}
