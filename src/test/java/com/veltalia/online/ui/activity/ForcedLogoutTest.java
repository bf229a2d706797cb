/*
 * One Robolectric test signs in for real, then overwrites the stored token with a value the server
 * refuses. It opens MainActivity and checks that the screen starts LoginActivity, that the session
 * prefs are cleared, and that it finishes.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.util.PreferenceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ForcedLogoutTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** The main screen with a session the server refuses (message counts say no): all prefs cleared, login opened. */
    @Test
    public void forcedLogout() {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        // Only the token is replaced, so the other session prefs are still present and their later
        // absence proves the clearing.
        PreferenceUtils.put(app(), "_token", "refused");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        SharedPreferences prefs = app().getSharedPreferences("share_data", 0);
        // The removal is polled for rather than asserted at once, so it may complete after the
        // login screen has been started.
        waitFor(() -> !prefs.contains("LOGOPATH") && !prefs.contains("seal"));
        assertTrue(main.isFinishing());
    }
}
