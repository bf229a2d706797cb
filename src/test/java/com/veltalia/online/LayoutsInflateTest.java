/*
 * Inflates each layout file of the app's own resources and fails with a list of every layout that
 * threw. It also fails when the count of files differs from the count inflated.
 */
package com.veltalia.online;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Every layout in src/main/res/layout inflates with the views it names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsInflateTest {

    @Test
    public void everyAppLayoutInflates() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Fresco's native loader needs test mode under Robolectric before Fresco is initialised
        // for layouts that use its views.
        SoLoader.setInTestMode();
        Fresco.initialize(app);
        // Wrapping in AppTheme lets the theme attributes in the layouts resolve.
        Context context = new ContextThemeWrapper(app, R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            if (!new File("src/main/res/layout", field.getName() + ".xml").exists()) {
                continue;  // a library's layout
            }
            count++;
            try {
                inflater.inflate(field.getInt(null), new FrameLayout(context), true);
            } catch (Exception | Error e) {
                failed.add(field.getName() + ": " + e);
            }
        }
        // For example, 40 files but only 39 matching R fields fails here, because the file with no
        // layout field was never tried.
        assertEquals(new File("src/main/res/layout").list().length, count);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
