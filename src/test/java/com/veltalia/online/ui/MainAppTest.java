package com.veltalia.online.ui;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.bugly.beta.Beta;
import com.veltalia.online.api.ApiService;
import com.veltalia.online.ui.activity.MainActivity;
import com.veltalia.online.ui.model.LoginDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
    /** The app's start sets up images, upgrade checks, the toast helper and the version name; one ApiService serves all,
     * and writes no request or answer (password, session token) to the device log. */
    @Test
    public void appStart() {
        startServer();
        assertTrue(Fresco.hasBeenInitialized());
        assertEquals(60000L, Beta.upgradeCheckPeriod);
        assertEquals(2000L, Beta.initDelay);
        assertTrue(Beta.canShowUpgradeActs.contains(MainActivity.class));
        assertEquals("1.0", MainApp.Companion.getVersionName());
        MainApp.showToast("提交成功", "remind_success");
        assertEquals("提交成功", lastToast());
        ApiService api = MainApp.getApiService();
        assertSame(api, MainApp.getApiService());
        LoginDAO login = api.login(JIA_PHONE, JIA_PASSWORD).blockingFirst();
        assertTrue(login.getStatus());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(login.getToken()) || item.msg.contains(JIA_PASSWORD));
        }
    }
}
