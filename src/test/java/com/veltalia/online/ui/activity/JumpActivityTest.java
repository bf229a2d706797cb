/*
 * One Robolectric test drives JumpActivity through four sessions in turn: signed out, a decoration
 * account, a renting account, and that account with its type pref blanked. Each time it builds a
 * fresh JumpActivity and reads the screen it started or the toast it showed.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.ui.activity.fang.NewContractFangActivity;
import com.veltalia.online.ui.activity.jia.NewContractJiaActivity;
import com.veltalia.online.util.PreferenceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JumpActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** Signed out → login; by account type "01"/"02" → the decoration/renting contract form; no type → toast. */
    @Test
    public void route() {
        startServer();
        // With no session the screen finishes right after setup and starts login.
        assertTrue(Robolectric.buildActivity(JumpActivity.class).setup().get().isFinishing());
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        signIn(JIA_PHONE, JIA_PASSWORD);
        Robolectric.buildActivity(JumpActivity.class).setup();
        Intent next = nextStarted();
        assertEquals(NewContractJiaActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("01", next.getStringExtra("beFrom"));
        // Signing in as the second account replaces the first session, so the same build now
        // routes by that account's type.
        signIn(FANG_PHONE, FANG_PASSWORD);
        Robolectric.buildActivity(JumpActivity.class).setup();
        next = nextStarted();
        assertEquals(NewContractFangActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("01", next.getStringExtra("beFrom"));
        // Blanking fqType keeps the session but leaves no type to route by, which leads to the
        // toast and not to a started screen.
        PreferenceUtils.put(app(), "fqType", "");
        Robolectric.buildActivity(JumpActivity.class).setup();
        waitForToast("账号类型未确定，联系客服");
    }
}
