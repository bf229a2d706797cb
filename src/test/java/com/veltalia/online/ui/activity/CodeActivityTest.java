/*
 * Two Robolectric tests of CodeActivity. One opens it with loan and user extras and checks the bar
 * button text, the string read from the QR image, and that the button finishes the screen. The
 * other makes file storage unusable and checks that the image falls back to a packaged resource.
 */
package com.veltalia.online.ui.activity;

import static com.veltalia.online.JobTestSupport.*;
import static com.veltalia.online.ui.activity.jia.ContractJiaDetailsActivityTest.qr;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltalia.online.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodeActivityTest {
    /** The "done" screen shows the QR of the app's link; 完成 closes it. */
    @Test
    public void doneScreen() throws Exception {
        CodeActivity done = open(CodeActivity.class, new Intent().putExtra("loanId", "12").putExtra("userId", "101"));
        TextView right = done.findViewById(R.id.bar_tv_right);
        assertEquals("完成", right.getText().toString());
        // qr, shared from ContractJiaDetailsActivityTest, yields the string read from the iv_code
        // image, so the screen must encode exactly this link.
        assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.sky.finance", qr(done, R.id.iv_code));
        right.performClick();
        assertTrue(done.isFinishing());
    }

    /** With nowhere to write the QR file the screen shows the bundled QR picture. */
    @Test
    public void fallbackImage() throws Exception {
        // Removed external storage, together with a files directory replaced by a plain file,
        // leaves nowhere for the QR image to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File files = app().getFilesDir();
        // The directory is emptied first because File.delete fails on a non-empty directory; the
        // assert below fails the test if the swap did not happen.
        for (File f : files.listFiles()) {
            f.delete();
        }
        assertTrue(files.delete() && files.createNewFile());
        CodeActivity done = open(CodeActivity.class, new Intent());
        // getCreatedFromResId tells which resource the shown drawable came from, so this proves
        // the fallback is R.mipmap.qr and not a generated bitmap.
        assertEquals(R.mipmap.qr, shadowOf(((ImageView) done.findViewById(R.id.iv_code)).getDrawable()).getCreatedFromResId());
    }
}
