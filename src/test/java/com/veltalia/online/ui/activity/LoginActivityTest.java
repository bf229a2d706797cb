/*
 * One Robolectric test taps the login button after filling each field in turn, so the local checks
 * and then the server's refusal each show their toast. On success it compares the stored session
 * prefs with the server's account and with expected values.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** The checks in order, the server's refusal, then a right password stores the session and opens the main screen. */
    @Test
    public void logIn() {
        startServer();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("请输入手机号");
        type(login, R.id.et_mobile, JIA_PHONE);
        login.findViewById(R.id.btn_login).performClick();
        waitForToast("密码");
        type(login, R.id.et_pwd, "wrong123");
        login.findViewById(R.id.btn_login).performClick();
        // wrong123 passes the local checks, so this toast comes from the server's refusal.
        waitForToast("手机号或密码错误");
        type(login, R.id.et_pwd, JIA_PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        // share_data is the prefs file the session is written to; mode 0 is MODE_PRIVATE.
        Map<String, ?> session = login.getSharedPreferences("share_data", 0).getAll();
        // userId must match the id the server holds for this phone.
        assertEquals(StandInServer.accounts().get(JIA_PHONE).id, session.get("userId"));
        assertNotEquals("", session.get("_token"));
        // The array holds key and expected value pairs; every value is written as text, so stored
        // booleans are compared as "true" or "false".
        String[] stored = {"_telphone", JIA_PHONE, "fqType", "01", "enterpriseName", "安居装饰工程有限公司", "realName", "张伟",
                "commercialId", "S1", "USERLEVAL", "01", "01", "01", "LOGOPATH", "/seed/logo-jia.png", "supportzero", "false",
                "seal", "false", "isUpload", "false", "isOnline", "true"};
        for (int i = 0; i < stored.length; i += 2) {
            // String.valueOf turns a missing key into "null", so a missing pref fails with its key
            // as the message.
            assertEquals(stored[i], stored[i + 1], String.valueOf(session.get(stored[i])));
        }
    }
}
