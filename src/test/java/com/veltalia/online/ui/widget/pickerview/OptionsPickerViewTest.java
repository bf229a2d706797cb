package com.veltalia.online.ui.widget.pickerview;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.NumberPicker;

import com.veltalia.online.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The region picker of the new-contract forms (J: province, city, district).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsPickerViewTest {

    @Test
    public void linkedWheelsFollowTheFirstAndReportEachLevel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ArrayList<String>> cities = new ArrayList<>(Arrays.asList(
                list("杭州"), list("南京", "苏州")));
        ArrayList<ArrayList<ArrayList<String>>> districts = new ArrayList<>(Arrays.asList(
                new ArrayList<>(Arrays.asList(list("西湖区"))),
                new ArrayList<>(Arrays.asList(list("玄武区"), list("姑苏区", "吴中区", "相城区")))));
        final int[] picked = new int[3];
        OptionsPickerView<String> picker = new OptionsPickerView<>(activity);
        picker.setPicker(list("浙江", "江苏"), cities, districts, true);
        picker.setOnOptionsSelectListener(new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3) {
                picked[0] = options1;
                picked[1] = option2;
                picked[2] = options3;
            }
        });
        picker.show();
        Dialog dialog = ShadowDialog.getLatestDialog();

        turn((NumberPicker) dialog.findViewById(R.id.options1), 1);
        assertArrayEquals(new String[]{"南京", "苏州"}, ((NumberPicker) dialog.findViewById(R.id.options2)).getDisplayedValues());
        turn((NumberPicker) dialog.findViewById(R.id.options2), 1);
        assertArrayEquals(new String[]{"姑苏区", "吴中区", "相城区"}, ((NumberPicker) dialog.findViewById(R.id.options3)).getDisplayedValues());
        turn((NumberPicker) dialog.findViewById(R.id.options3), 2);
        dialog.findViewById(R.id.btnSubmit).performClick();

        assertArrayEquals(new int[]{1, 1, 2}, picked);
        assertFalse(dialog.isShowing());
    }

    /**
     * What a user's turn of the wheel does: a new value, then the change listener if any.
     */
    static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        wheel.setValue(value);
        if (shadowOf(wheel).getOnValueChangeListener() != null) {
            shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
        }
    }

    private static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }
}
