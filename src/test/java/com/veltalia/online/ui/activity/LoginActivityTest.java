package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.assertEquals;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.util.PreferenceUtils;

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

    /** J6: the checks in order, the server's refusal, then a right password stores the session and opens the main screen. */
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
        waitFor(() -> lastToast() != null && !"密码".equals(lastToast()));
        type(login, R.id.et_pwd, JIA_PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("01", PreferenceUtils.get(login, "fqType", ""));
    }
}
