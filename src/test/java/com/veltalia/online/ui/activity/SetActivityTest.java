/*
 * Checks the settings screen in three parts. First, the version label and the upgrade settings
 * made at app start. Second, the cache size summed over the internal and external cache
 * directories, and clearing both. Third, logging out through the confirm dialog, checked end to
 * end: the login screen opens, both open screens finish, isOnline is false and each session key is
 * gone.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.tencent.bugly.beta.Beta;
import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.util.PreferenceUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** The version is shown and a tap asks for an upgrade; the app start set the background checks. */
    @Test
    public void versionAndUpgradeCheck() {
        SetActivity set = open(SetActivity.class, new Intent());
        TextView version = set.findViewById(R.id.tv_version);
        assertEquals("1.0", version.getText().toString());
        version.performClick();
        // These Beta values are set at app start, not by the tap. They are automatic init and
        // upgrade checks every 60000 ms after a 2000 ms delay, with upgrade screens allowed over
        // MainActivity.
        assertTrue(Beta.autoInit && Beta.autoCheckUpgrade);
        assertEquals(60000L, Beta.upgradeCheckPeriod);
        assertEquals(2000L, Beta.initDelay);
        assertTrue(Beta.canShowUpgradeActs.contains(MainActivity.class));
    }

    /** The size of both cache directories is shown; clearing empties them and says "已清除". */
    @Test
    public void clearCache() throws Exception {
        // Mounted storage makes getExternalCacheDir usable for the second file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        try (FileOutputStream a = new FileOutputStream(new File(app().getCacheDir(), "a"));
             FileOutputStream b = new FileOutputStream(new File(app().getExternalCacheDir(), "b"))) {
            a.write(new byte[2048]);
            // 2048 + 3072 = 5120 bytes, and 5120 / 1024 = 5, shown with two decimals as "5.00KB".
            b.write(new byte[3072]);
        }
        SetActivity set = open(SetActivity.class, new Intent());
        TextView size = set.findViewById(R.id.tv_cache);
        assertEquals("5.00KB", size.getText().toString());
        set.findViewById(R.id.ll_cache).performClick();
        waitForToast("已清除");
        // An empty cache is shown as "0K", a different format from the non-zero "5.00KB".
        assertEquals("0K", size.getText().toString());
        assertFalse(new File(app().getCacheDir(), "a").exists() || new File(app().getExternalCacheDir(), "b").exists());
    }

    /** Log out after "确认退出？": session gone, offline, every screen closed, the login screen opened. */
    @Test
    public void logOut() {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        MainActivity main = open(MainActivity.class, new Intent());
        SetActivity set = open(SetActivity.class, new Intent());
        // Drops the activities started while opening the two screens, so nextStarted below sees
        // only the login screen.
        shadowOf(app()).clearNextStartedActivities();
        set.findViewById(R.id.tv_exit).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确认退出？", ((TextView) confirm.findViewById(R.id.dialog_tv_content)).getText().toString());
        confirm.findViewById(R.id.dialog_btn_right).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Both screens finish, not just the settings screen, so logging out closes the main screen
        // too.
        assertTrue(main.isFinishing() && set.isFinishing());
        assertEquals(false, PreferenceUtils.get(set, "isOnline", true));
        for (String key : new String[]{"userId", "_token", "_telphone", "fqType", "enterpriseName", "pwd"}) {
            // Getting the "-" default back shows that none of these keys still holds a value.
            assertEquals(key, "-", PreferenceUtils.get(set, key, "-"));
        }
    }
}
