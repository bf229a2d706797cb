/*
 * Exercises the first registration screen against StandInServer. The code link validates the phone
 * before asking the server. Once a code is sent it swaps itself for a countdown, and after a
 * failed request it becomes tappable again. The next button walks its checks in a fixed order
 * before the server accepts the code, registers the account and signs it in. Every step goes
 * through tap, which fills fields, clicks and waits for the expected toast.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.util.PreferenceUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegisterOneActivityTest {
    /**
     * Eleven digits starting with 139, so it passes the format check that "12345678901" fails.
     */
    private static final String PHONE = "13900000009";

    @BeforeClass
    public static void server() {
        // Started once for the class; each test still calls startServer before building its
        // screen.
        StandInServer.start();
    }

    /** The code request checks the phone; then the server sends a code, a 180 s countdown replaces the link. */
    @Test
    public void getCode() {
        startServer();
        RegisterOneActivity reg = Robolectric.buildActivity(RegisterOneActivity.class).setup().get();
        tap(reg, R.id.tv_getCap, "请填写手机号");
        tap(reg, R.id.tv_getCap, "手机号格式不正确", R.id.et_mobile, "12345678901");
        TextView getCap = reg.findViewById(R.id.tv_getCap);
        tap(reg, R.id.tv_getCap, "验证码已发送", R.id.et_mobile, PHONE);
        assertNotNull(StandInServer.lastCode(PHONE));
        assertEquals(View.GONE, getCap.getVisibility());
        assertEquals(View.VISIBLE, reg.findViewById(R.id.sendCode).getVisibility());
        TextView second = reg.findViewById(R.id.second);
        // The countdown starts at 180, so seeing 179 shows it has ticked at least once on the
        // looper.
        waitFor(() -> "179".equals(second.getText().toString()));
    }

    /** After a code request the server fails, the link can be tapped again and then gets the code. */
    @Test
    public void getCodeFails() {
        startServer();
        // The code endpoint is made to answer 500. The link is disabled while the request is in
        // flight and must come back enabled after the failure.
        StandInServer.answer("verification_code", 500, "{}");
        RegisterOneActivity reg = Robolectric.buildActivity(RegisterOneActivity.class).setup().get();
        type(reg, R.id.et_mobile, PHONE);
        TextView getCap = reg.findViewById(R.id.tv_getCap);
        getCap.performClick();
        assertFalse(getCap.isEnabled());
        waitFor(getCap::isEnabled);
        // Clears the forced failure so the retry gets the normal code answer.
        StandInServer.reset();
        tap(reg, R.id.tv_getCap, "验证码已发送");
    }

    /** Each check in order, the server refuses a wrong code; the right one registers, signs in and opens the main screen. */
    @Test
    public void register() {
        startServer();
        RegisterOneActivity reg = Robolectric.buildActivity(RegisterOneActivity.class).setup().get();
        tap(reg, R.id.btn_next, "请输入手机号");
        // Ten digits gives a different message from the wrong prefix checked on the next line, so
        // length is checked before format.
        tap(reg, R.id.btn_next, "手机号格式错误，请重新修改", R.id.et_mobile, "1390000000");
        tap(reg, R.id.btn_next, "手机号格式不正确", R.id.et_mobile, "12390000009");
        tap(reg, R.id.btn_next, "请输入验证码", R.id.et_mobile, PHONE);
        tap(reg, R.id.tv_getCap, "验证码已发送");
        String code = StandInServer.lastCode(PHONE);
        // Uses any six-digit code that differs from the real one, so the later step fails on the
        // server rather than locally.
        tap(reg, R.id.btn_next, "请输入密码", R.id.et_code, code.equals("000000") ? "111111" : "000000");
        tap(reg, R.id.btn_next, "请输入确认密码", R.id.et_pwd, "new12345");
        tap(reg, R.id.btn_next, "两次输入的密码不一致", R.id.et_pwd_affirm, "new12346");
        // The two passwords match but are letters only, so they fail the letters-and-digits rule,
        // which runs after the match check.
        tap(reg, R.id.btn_next, "密码必须由字母数字组成的8-16位组合", R.id.et_pwd, "password", R.id.et_pwd_affirm, "password");
        // Only after every local check passes does the wrong code reach the server and get
        // refused.
        tap(reg, R.id.btn_next, "验证码错误", R.id.et_pwd, "new12345", R.id.et_pwd_affirm, "new12345");
        tap(reg, R.id.btn_next, "注册成功", R.id.et_code, code);
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(reg.isFinishing());
        // The id the server gave the new account is stored as userId, and isOnline becomes true.
        assertEquals(StandInServer.accounts().get(PHONE).id, PreferenceUtils.get(app(), "userId", ""));
        assertEquals(true, PreferenceUtils.get(app(), "isOnline", false));
    }

    /** Types the text into each given field, taps the view and waits for the toast. */
    static void tap(Activity screen, int view, String toast, Object... fields) {
        for (int i = 0; i < fields.length; i += 2) {
            type(screen, (Integer) fields[i], (String) fields[i + 1]);
        }
        screen.findViewById(view).performClick();
        waitForToast(toast);
    }
}
