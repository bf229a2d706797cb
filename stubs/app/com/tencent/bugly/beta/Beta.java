/*
 * A stand-in for the Bugly upgrade SDK (Beta): the upgrade service behind it is not rebuilt.
 * It holds the settings the app makes before Bugly.init; checkUpgrade does nothing visible but
 * can be called at any time.
 */
package com.tencent.bugly.beta;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Beta {
    public static boolean autoInit = true;
    public static boolean autoCheckUpgrade = true;
    public static List<Class<? extends Activity>> canShowUpgradeActs = new ArrayList<>();
    public static long upgradeCheckPeriod;
    public static long initDelay;

    /**
     * Asks for an upgrade. With no upgrade service there is never a newer version to offer,
     * so nothing is shown.
     */
    public static void checkUpgrade() {
    }
}
