package com.veltalia.online;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.veltalia.online.standin.StandInServer;
import com.veltalia.online.ui.activity.LoginActivity;
import com.veltalia.online.ui.widget.AppToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the job tests share: the stand-in server, signing in through the login screen, waiting, reading toasts. */
public final class JobTestSupport {
    public static final String JIA_PHONE = "13800000001", JIA_PASSWORD = "jia12345";
    public static final String FANG_PHONE = "13800000002", FANG_PASSWORD = "fang12345";

    private JobTestSupport() {
    }

    /** The stand-in server running with its seed state, and the permissions the splash screen asks for granted. */
    public static void startServer() {
        StandInServer.start();
        StandInServer.reset();
        shadowOf(app()).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Signs in as a user does on the login screen and waits for the main screen to be started. */
    public static void signIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_mobile, phone);
        type(login, R.id.et_pwd, password);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        shadowOf(app()).clearNextStartedActivities();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent.setClass(app(), screen)).setup().get();
    }

    /** Runs the main looper, with real time for the stand-in's answers, until the condition holds (15 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        for (int ms = 0; ms < 15000; ms += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in 15 s");
    }

    /** Waits for the next started activity and returns its intent. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits for the screen to be started, passing over what a screen of an earlier test started late; returns its intent. */
    public static Intent nextStarted(Class<? extends Activity> screen) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null
                && next[0].getComponent() != null && screen.getName().equals(next[0].getComponent().getClassName()));
        return next[0];
    }

    /** The text of the newest message that MainApp.showToast (AppToast) or a plain Toast shows, or null. */
    public static String lastToast() {
        ViewGroup shown = AppToast.getInstance(app()).contentLayout;
        if (shown != null && shown.getChildCount() > 1) {
            return text(shown.getChildAt(0));
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        return toast.getView() != null ? text(toast.getView()) : ShadowToast.getTextOfLatestToast();
    }

    /** Waits until the newest toast reads the given text. */
    public static void waitForToast(String text) {
        waitFor(() -> text.equals(lastToast()));
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Presses the back key, taps the exit dialog's button that reads this answer; returns whether the screen leaves. */
    public static boolean exits(Activity screen, String answer) {
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[]{R.id.dialog_btn_left, R.id.dialog_btn_right}) {
            Button button = dialog.findViewById(id);
            if (answer.contentEquals(button.getText())) {
                button.performClick();
                return screen.isFinishing();
            }
        }
        throw new AssertionError("no button " + answer);
    }

    /** Opens the field's option picker, turns its wheels to these rows, confirms; returns the first wheel's rows. */
    public static String[] pick(Activity activity, int field, int... rows) {
        activity.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] shown = ((NumberPicker) dialog.findViewById(R.id.options1)).getDisplayedValues();
        int[] wheels = {R.id.options1, R.id.options2, R.id.options3};
        for (int i = 0; i < rows.length; i++) {
            turn(dialog.findViewById(wheels[i]), rows[i]);
        }
        dialog.findViewById(R.id.btnSubmit).performClick();
        return shown;
    }

    /** Opens the field's date picker, turns it to the day and confirms. */
    public static void date(Activity activity, int field, int year, int month, int day) {
        activity.findViewById(field).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        turn(dialog.findViewById(R.id.year), year);
        turn(dialog.findViewById(R.id.month), month);
        turn(dialog.findViewById(R.id.day), day);
        dialog.findViewById(R.id.btnSubmit).performClick();
    }

    /** Turns a wheel as a user's swipe does: the value, then the wheel's change listener. */
    public static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        if (shadowOf(wheel).getOnValueChangeListener() != null) {
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
        }
    }

    private static String text(View view) {
        View title = view.findViewById(R.id.title);
        return title instanceof TextView ? ((TextView) title).getText().toString() : null;
    }
}
