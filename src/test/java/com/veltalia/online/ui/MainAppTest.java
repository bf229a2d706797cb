package com.veltalia.online.ui;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.tencent.bugly.beta.Beta;
import com.veltalia.online.api.ApiService;
import com.veltalia.online.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {
    /** J1: the app's start sets up images, upgrade checks, the toast helper and the version name; one ApiService serves all. */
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
        assertTrue(api.login(JIA_PHONE, JIA_PASSWORD).blockingFirst().getStatus());
    }
}
