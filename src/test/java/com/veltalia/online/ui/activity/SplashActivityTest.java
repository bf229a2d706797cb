/*
 * Checks the splash screen's routing. A stored version older than the current one clears the saved
 * session and stores the new version. After the permission request, a countdown on the skip button
 * leads to the login or main screen depending on isOnline. Skip opens the main screen at once,
 * even while permissions are still being asked; a refused permission toasts and closes; back
 * during the countdown must stop any later start. afterCountdown builds a fresh splash and returns
 * the class it opens.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Button;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.util.PreferenceUtils;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** An older version's session is dropped; granted, the skip button counts down and login (logged out) or the main screen (logged in) opens; skip opens the main screen at once. */
    @Test
    public void splash() {
        startServer();
        // Version "161" is below the "162" the screen then stores, which triggers dropping the
        // session set on the next two lines.
        PreferenceUtils.put(app(), "version", "161");
        PreferenceUtils.put(app(), "userId", "101");
        PreferenceUtils.put(app(), "isOnline", true);
        // isOnline was true, yet login opens, so the version change cleared the session along with
        // userId.
        assertEquals(LoginActivity.class.getName(), afterCountdown());
        assertEquals("", PreferenceUtils.get(app(), "userId", ""));
        assertEquals("162", PreferenceUtils.get(app(), "version", ""));
        // The version now matches, so setting isOnline again leads to the main screen.
        PreferenceUtils.put(app(), "isOnline", true);
        assertEquals(MainActivity.class.getName(), afterCountdown());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splash.findViewById(R.id.btn_skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** A refused permission shows "请允许应用获取相应的权限" and closes the splash. */
    @Test
    public void permissionRefused() {
        startServer();
        // Denying the camera leaves a permission request pending for the test to answer.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        // The result is fed back by hand with the request's own code and permissions, so it
        // matches what the screen asked.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        waitForToast("请允许应用获取相应的权限");
        assertTrue(splash.isFinishing());
    }

    /** Skip tapped while the permissions are still being asked opens the main screen. */
    @Test
    public void skipWhileAsking() {
        startServer();
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Tapped before any permission result arrives; the main screen opens regardless.
        splash.findViewById(R.id.btn_skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    /** Back during the countdown leaves the splash for good: no screen opens later. */
    @Test
    public void backDuringCountdown() {
        startServer();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        Button skip = controller.get().findViewById(R.id.btn_skip);
        // Waits until the label reads 2 or 1 followed by "跳过", so the countdown is running but not
        // finished.
        waitFor(() -> skip.getText().toString().matches("[12]跳过"));
        controller.get().onBackPressed();
        // Tears the activity down after back, then runs 5 s of main-looper time; any start still
        // scheduled would show up in the check below.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    private static String afterCountdown() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Button skip = splash.findViewById(R.id.btn_skip);
        waitFor(() -> skip.getText().toString().matches("[12]跳过"));
        // peek leaves the queue as it is. Nothing has started while the label shows 1 or 2, so the
        // start comes only when the countdown ends.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        String next = nextStarted().getComponent().getClassName();
        assertTrue(splash.isFinishing());
        return next;
    }
}
