/*
 * A single Robolectric test signs in, takes away the active network and builds MainActivity
 * through its full lifecycle. It then polls the toasts shown so far until the network warning has
 * been counted exactly twice.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.widget.TextView;
import android.widget.Toast;

import com.veltalia.online.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    /** The main screen and its contract fragment, resumed without a network, each warn "无法获取网络". */
    @Test
    public void offline() {
        startServer();
        signIn(JIA_PHONE, JIA_PASSWORD);
        // A null active network makes connectivity checks see no network before the activity is
        // created, so its first resume already runs offline.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> {
            int warnings = 0;
            for (Toast toast : shadowOf(app()).getShownToasts()) {
                // The warning is a toast with a custom view, so its text is read from that view's
                // R.id.title child; a toast with no view, or no such child, counts zero.
                TextView title = toast.getView() == null ? null : toast.getView().findViewById(R.id.title);
                warnings += title != null && "无法获取网络".contentEquals(title.getText()) ? 1 : 0;
            }
            // The condition holds only at exactly two, so a third matching toast would keep it
            // false as well.
            return warnings == 2;
        });
    }
}
