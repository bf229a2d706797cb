/*
 * Robolectric tests of MainActivity, each starting from main, which starts the server, signs in
 * and opens the screen. They cover the unread-message dot and what a refused or missing session
 * does, the lease-upload permission pref written on resume, the promotion popup staying closed,
 * and the bottom tabs, which choose the new-contract form from the stored account type.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.veltalia.online.R;
import com.veltalia.online.config.AppConstants;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.ui.activity.fang.NewContractFangActivity;
import com.veltalia.online.ui.activity.jia.NewContractJiaActivity;
import com.veltalia.online.ui.fragment.MineFragment;
import com.veltalia.online.util.PreferenceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    private static MainActivity main(String phone, String password) {
        startServer();
        signIn(phone, password);
        return open(MainActivity.class, new Intent());
    }

    /** The unread-message dot from the counts route; no session, or a session the server refuses, ends on log-in. */
    @Test
    public void sessionCheckAndMessageDot() {
        MainActivity main = main(JIA_PHONE, JIA_PASSWORD);
        waitFor(() -> main.findViewById(R.id.iv_storeMessageCount).getVisibility() == View.VISIBLE);
        // The stored count must be positive as well; the seeded account has unread messages.
        assertTrue((Integer) PreferenceUtils.get(main, AppConstants.storeMessageCountKey, 0) > 0);

        // The expired token makes the next open a session the server refuses.
        PreferenceUtils.put(main, AppConstants.tokenKey, "expired");
        MainActivity refused = open(MainActivity.class, new Intent());
        waitFor(refused::isFinishing);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The defaults passed to get are chosen so that a leftover value fails: fqType must be
        // gone or empty, and isOnline must not be true.
        assertEquals("", PreferenceUtils.get(main, AppConstants.fqTypeKey, ""));
        assertFalse((Boolean) PreferenceUtils.get(main, AppConstants.isOnlineKey, false));

        // The refusal left no session, so this open finishes at once, with no wait for a server
        // reply.
        MainActivity offline = open(MainActivity.class, new Intent());
        assertTrue(offline.isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** The lease-upload permission is stored on every resume. */
    @Test
    public void leaseUploadPermission() {
        MainActivity main = main(FANG_PHONE, FANG_PASSWORD);
        // Each default differs from the awaited value (true while waiting for false, then false
        // while waiting for true), so an absent key never satisfies the wait.
        waitFor(() -> PreferenceUtils.get(main, AppConstants.isUploadKey, true).equals(false));
        StandInServer.accounts().get(FANG_PHONE).isUploadLeaseContract = true;
        // Opening again is the resume that reads the changed account; the first main is used only
        // as a context for prefs.
        open(MainActivity.class, new Intent());
        waitFor(() -> PreferenceUtils.get(main, AppConstants.isUploadKey, false).equals(true));
    }

    /** The promotion popup shows only within its date window (May 2018), so not now. The app reads the JVM clock,
     * which Robolectric's system clock does not set, so the inside of the window is not reached here. */
    @Test
    public void noPromotionOutsideItsWindow() {
        MainActivity main = main(JIA_PHONE, JIA_PASSWORD);
        // idleFor runs the main looper's tasks due within 400 ms, giving a delayed popup time to
        // appear before the null check.
        shadowOf(main.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertNull(main.getPopWindow());
    }

    /** The bottom tabs: Mine, and a new contract by account type ("01" decoration, "02" renting, "" a toast). */
    @Test
    public void bottomTabs() {
        MainActivity main = main(JIA_PHONE, JIA_PASSWORD);
        main.findViewById(R.id.radioBtnItem02).performClick();
        waitFor(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MineFragment && f.isVisible()));

        main.findViewById(R.id.radioBtnItem03).performClick();
        Intent jia = nextStarted();
        assertEquals(NewContractJiaActivity.class.getName(), jia.getComponent().getClassName());
        assertEquals("01", jia.getStringExtra("beFrom"));

        // The type pref is changed in place, without signing in again, and the next tap on the
        // contract tab routes by the new value.
        PreferenceUtils.put(main, AppConstants.fqTypeKey, "02");
        // Tab 01 is tapped between visits so that each tap on tab 03 starts from a different
        // selected tab.
        main.findViewById(R.id.radioBtnItem01).performClick();
        main.findViewById(R.id.radioBtnItem03).performClick();
        Intent fang = nextStarted();
        assertEquals(NewContractFangActivity.class.getName(), fang.getComponent().getClassName());
        assertEquals("01", fang.getStringExtra("beFrom"));

        PreferenceUtils.put(main, AppConstants.fqTypeKey, "");
        main.findViewById(R.id.radioBtnItem01).performClick();
        main.findViewById(R.id.radioBtnItem03).performClick();
        waitForToast("账号类型未确定，联系客服");
    }
}
