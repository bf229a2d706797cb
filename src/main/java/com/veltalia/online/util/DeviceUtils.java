package com.veltalia.online.util;

import android.os.Build;

public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * The device model, e.g. "M1".
     */
    public static String getModel() {
        return Build.MODEL;
    }

    /**
     * The Android release, e.g. "10".
     */
    public static String getVersion() {
        return Build.VERSION.RELEASE;
    }
}
