package com.veltalia.online.ui.widget.popup;

import android.app.Activity;
import android.app.Application;
import android.view.Gravity;
import android.view.View;

import com.veltalia.online.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The photo slots' menu: camera, album and view-current each reach the screen's listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhotoSelectPopupTest {

    @Test
    public void eachChoiceReachesTheListenerAndClosesTheMenu() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = activity.getWindow().getDecorView();
        final int[] clicked = new int[1];
        for (int id : new int[]{R.id.tv_camera, R.id.tv_gallery, R.id.tv_select}) {
            PhotoSelectPopup popup = new PhotoSelectPopup(activity, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clicked[0] = v.getId();
                }
            });
            popup.showAtLocation(anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            popup.getContentView().findViewById(id).performClick();
            assertEquals(id, clicked[0]);
            assertFalse(popup.isShowing());
        }
    }
}
