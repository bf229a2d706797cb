package com.veltalia.online;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inspector.WindowInspector;

import com.facebook.soloader.SoLoader;
import com.veltalia.online.ui.MainApp;
import com.veltalia.online.ui.widget.AppToast;
import com.veltalia.online.ui.widget.LoadingDialog;
import com.veltalia.online.ui.widget.SendCodeCountDown_View;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.robolectric.TestLifecycleApplication;

/**
 * The host's part under Robolectric: Fresco's SoLoader needs native library paths that Robolectric lacks,
 * so it is put in test mode before the app starts; and what a test's screens started ends with the test (afterTest).
 */
public class TestMainApp extends MainApp implements TestLifecycleApplication {
    /** Frames of a thread still at a screen's work: a call to a server, an Rx task, an upload, the app's own thread. */
    private static final String[] AT_WORK = {"okhttp3.RealCall", "io.reactivex.internal.schedulers.Scheduled", "com.qiniu.",
            "com.veltalia.online.ui."};

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    /**
     * Ends what the test's screens left: their code countdowns stop, their calls and uploads finish and hand their
     * answers to the main looper, which runs them (15 s at most); then every window still open is closed, and the
     * toast and loading dialog that the app keeps in static fields are forgotten. Otherwise a late answer lays out
     * a window of this test while Robolectric sets up the next one, before its application exists.
     */
    @Override
    public void afterTest(Method method) {
        for (View window : WindowInspector.getGlobalWindowViews()) {
            stopCountDowns(window);
        }
        long until = System.currentTimeMillis() + 15000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < until; sleep()) {
            // A countdown's tick run before its thread ends would set it running again.
            if (atWork(SendCodeCountDown_View.CountDownTask.class.getName()) == null) {
                shadowOf(getMainLooper()).idle();
            }
            quiet = atWork(AT_WORK) == null ? quiet + 1 : 0;
        }
        if (atWork(AT_WORK) != null) {
            throw new AssertionError(method.getName() + " left work running: " + atWork(AT_WORK));
        }
        shadowOf(getMainLooper()).idle();
        WindowManager windows = getSystemService(WindowManager.class);
        for (View window : WindowInspector.getGlobalWindowViews()) {
            windows.removeViewImmediate(window);
        }
        forget(AppToast.class, "instance");
        forget(LoadingDialog.class, "loadingDialog");
    }

    private static void stopCountDowns(View view) {
        if (view instanceof SendCodeCountDown_View) {
            ((SendCodeCountDown_View) view).running = false;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stopCountDowns(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** A thread other than this one with a frame of these classes, named with its stack; null if there is none. */
    private static String atWork(String... work) {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getKey() == Thread.currentThread() ? new StackTraceElement[0] : thread.getValue()) {
                for (String prefix : work) {
                    if (frame.getClassName().startsWith(prefix)) {
                        return thread.getKey().getName() + " " + Arrays.toString(thread.getValue());
                    }
                }
            }
        }
        return null;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Clears a static field in which the app keeps a window of this test. */
    private static void forget(Class<?> owner, String field) {
        try {
            java.lang.reflect.Field kept = owner.getDeclaredField(field);
            kept.setAccessible(true);
            kept.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
