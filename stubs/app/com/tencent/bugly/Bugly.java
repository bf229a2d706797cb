/*
 * A stand-in for the Bugly upgrade SDK (Bugly.init): the crash-report and upgrade service behind it
 * is not rebuilt, so nothing is reported anywhere. Only the member the app calls is here.
 */
package com.tencent.bugly;

import android.content.Context;

public class Bugly {
    /**
     * Empty: with no service to report to, there is nothing to start; Beta's settings are made before this.
     */
    public static synchronized void init(Context context, String appId, boolean isDebug) {
    }
}
