/*
 * Opens the photo viewer with a relative "bitmapUrl" extra and checks three things: the bar title
 * "查看图片", a Fresco controller whose URI joins the photo host to that path, and that tapping the
 * bar's left button finishes the screen.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.veltalia.online.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {

    /** The photo screen shows the slot's picture from the photo host (the grids' URLs: see the detail tests). */
    @Test
    public void viewPhoto() {
        PhotoActivity photo = open(PhotoActivity.class, new Intent().putExtra("bitmapUrl", "/seed/jia-1.png"));
        assertEquals("查看图片", ((TextView) photo.findViewById(R.id.bar_center)).getText().toString());
        String controller = String.valueOf(((SimpleDraweeView) photo.findViewById(R.id.iv_img)).getController());
        // The path is appended unchanged, so its leading slash gives a double slash after the
        // host. The trailing comma in the controller's text pins the path to the end of the URI.
        assertTrue(controller, controller.contains("uri=https://img.photos.example//seed/jia-1.png,"));
        photo.findViewById(R.id.bar_left).performClick();
        assertTrue(photo.isFinishing());
    }
}
