package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static com.veltalia.online.ui.activity.RegisterOneActivityTest.tap;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.veltalia.online.R;
import com.veltalia.online.standin.StandInServer;

import io.reactivex.plugins.RxJavaPlugins;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FindPwdActivityTest {
    @BeforeClass
    public static void server() {
        StandInServer.start();
    }

    /** The code request needs a phone; then the server sends a code and a 180 s countdown replaces the link. */
    @Test
    public void getCode() {
        startServer();
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        tap(find, R.id.tv_getCap, "请填写手机号");
        tap(find, R.id.tv_getCap, "已发送,请等待", R.id.et_mobile, JIA_PHONE);
        assertNotNull(StandInServer.lastCode(JIA_PHONE));
        TextView getCap = find.findViewById(R.id.tv_getCap);
        assertEquals(View.GONE, getCap.getVisibility());
        assertEquals(View.VISIBLE, find.findViewById(R.id.sendCode).getVisibility());
        TextView second = find.findViewById(R.id.second);
        waitFor(() -> "179".equals(second.getText().toString()));
    }

    /** A code request the server fails leaves the screen running (on a device an unhandled Rx error ends the app) and the link shown. */
    @Test
    public void getCodeFails() {
        startServer();
        List<Throwable> crashes = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(crashes::add);
        try {
            StandInServer.answer("verification_code", 500, "{}");
            FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
            type(find, R.id.et_mobile, JIA_PHONE);
            find.findViewById(R.id.tv_getCap).performClick();
            long end = System.currentTimeMillis() + 3000;
            waitFor(() -> !crashes.isEmpty() || System.currentTimeMillis() > end);
            assertEquals("[]", crashes.toString());
            assertEquals(View.VISIBLE, find.findViewById(R.id.tv_getCap).getVisibility());
        } finally {
            RxJavaPlugins.setErrorHandler(null);
        }
    }

    /** A second tap before the answer still counts down one second at a time. */
    @Test
    public void getCodeTappedTwice() {
        startServer();
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        type(find, R.id.et_mobile, JIA_PHONE);
        find.findViewById(R.id.tv_getCap).performClick();
        find.findViewById(R.id.tv_getCap).performClick();
        TextView second = find.findViewById(R.id.second);
        waitFor(() -> "179".equals(second.getText().toString()));
        long shown = System.currentTimeMillis();
        waitFor(() -> "178".equals(second.getText().toString()));
        assertTrue(System.currentTimeMillis() - shown > 500);
    }

    /** The checks in order, the server refuses a wrong code; the right one changes the password, back to login, and the new password signs in. */
    @Test
    public void resetPassword() {
        startServer();
        FindPwdActivity find = Robolectric.buildActivity(FindPwdActivity.class).setup().get();
        tap(find, R.id.tv_getCap, "已发送,请等待", R.id.et_mobile, JIA_PHONE);
        String code = StandInServer.lastCode(JIA_PHONE);
        tap(find, R.id.btn_next, "验证码不为空");
        tap(find, R.id.btn_next, "请填写密码", R.id.et_code, code.equals("000000") ? "111111" : "000000");
        tap(find, R.id.btn_next, "请填写确认密码", R.id.et_pwd, "new12345");
        tap(find, R.id.btn_next, "两次输入的密码不一致", R.id.et_pwd_affirm, "new12346");
        tap(find, R.id.btn_next, "密码必须由字母数字组成的8-16位组合", R.id.et_pwd, "password", R.id.et_pwd_affirm, "password");
        tap(find, R.id.btn_next, "验证码错误", R.id.et_pwd, "new12345", R.id.et_pwd_affirm, "new12345");
        tap(find, R.id.btn_next, "修改密码成功", R.id.et_code, code);
        assertTrue(find.isFinishing());
        signIn(JIA_PHONE, "new12345");
    }
}
