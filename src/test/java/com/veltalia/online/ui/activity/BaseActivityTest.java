package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /** J5: a screen resumed without a network warns "无法获取网络". */
    @Test
    public void offline() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(LoginActivity.class).setup();
        waitForToast("无法获取网络");
    }
}
