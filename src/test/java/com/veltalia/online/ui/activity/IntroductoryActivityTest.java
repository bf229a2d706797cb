/*
 * Opens the guide screen under Robolectric, moves its three-page pager to the last page and taps
 * that page's button, then checks that the stored "isFirst" flag reads false, that the main screen
 * is started next and that the guide is finishing.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import android.support.v4.view.ViewPager;

import com.veltalia.online.R;
import com.veltalia.online.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntroductoryActivityTest {
    /** Two picture pages, then a last page whose button clears the first-open flag and opens the main screen. */
    @Test
    public void guide() {
        startServer();
        IntroductoryActivity intro = Robolectric.buildActivity(IntroductoryActivity.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.viewPager_lib);
        assertEquals(3, pager.getAdapter().getCount());
        // Index 2 is the last of the 3 pages, and passing false skips the scroll animation so that
        // page is current at once.
        pager.setCurrentItem(2, false);
        intro.findViewById(R.id.bt_login).performClick();
        assertEquals(false, PreferenceUtils.get(app(), "isFirst", true));
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }
}
