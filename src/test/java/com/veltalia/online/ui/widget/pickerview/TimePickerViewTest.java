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

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The start and end date pickers of the new-contract forms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimePickerViewTest {

    @Test
    public void pickedDateComesBackAsThatDate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final Date[] picked = new Date[1];
        TimePickerView picker = new TimePickerView(activity, TimePickerView.TimeType.YEAR_MONTH_DAY);
        picker.setRange(2025, 2055);
        picker.setTime(sdf.parse("2026-01-31"));
        picker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                picked[0] = date;
            }
        });
        picker.show();
        Dialog dialog = ShadowDialog.getLatestDialog();

        OptionsPickerViewTest.turn((NumberPicker) dialog.findViewById(R.id.year), 2028);
        OptionsPickerViewTest.turn((NumberPicker) dialog.findViewById(R.id.month), 2);
        // February 2028 has 29 days, so day 31 comes down to 29.
        assertEquals(29, ((NumberPicker) dialog.findViewById(R.id.day)).getMaxValue());
        dialog.findViewById(R.id.btnSubmit).performClick();

        assertEquals(sdf.parse("2028-02-29"), picked[0]);
        assertFalse(dialog.isShowing());
    }
}
