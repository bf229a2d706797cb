/*
 * Date picker with NumberPicker wheels for year, month and day: year and month changes rerun
 * updateDays, so the day wheel's maximum always follows the picked month and year. The constructor
 * sets the years 1900 to 2100 and selects today. Submit builds a Calendar from the three wheels
 * and reports its Date.
 */
package com.veltalia.online.ui.widget.pickerview;

import android.content.Context;
import android.widget.NumberPicker;

import com.veltalia.online.R;

import java.util.Calendar;
import java.util.Date;

/**
 * A date picker with year, month and day wheels. The day wheel follows the length of the picked
 * month.
 */
public class TimePickerView extends BasePickerView {

    public enum TimeType {
        YEAR_MONTH_DAY
    }

    private final NumberPicker yearWheel;
    private final NumberPicker monthWheel;
    private final NumberPicker dayWheel;
    private boolean cyclic;

    private OnTimeSelectListener timeSelectListener;

    public TimePickerView(Context context, TimeType type) {
        super(context, R.layout.pickerview_time);
        yearWheel = (NumberPicker) contentView.findViewById(R.id.year);
        monthWheel = (NumberPicker) contentView.findViewById(R.id.month);
        dayWheel = (NumberPicker) contentView.findViewById(R.id.day);
        // The month wheel shows 1-12 while Calendar counts months from 0, hence the +1 in setTime
        // and the -1 in pickedDay.
        monthWheel.setMinValue(1);
        monthWheel.setMaxValue(12);
        dayWheel.setMinValue(1);
        NumberPicker.OnValueChangeListener monthChange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDays();
            }
        };
        // Year also matters, since February has 29 days in leap years.
        yearWheel.setOnValueChangedListener(monthChange);
        monthWheel.setOnValueChangedListener(monthChange);
        setRange(1900, 2100);
        setTime(new Date());
    }

    public void setRange(int startYear, int endYear) {
        yearWheel.setMinValue(startYear);
        yearWheel.setMaxValue(endYear);
        updateDays();
    }

    public void setTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        yearWheel.setValue(calendar.get(Calendar.YEAR));
        monthWheel.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day range is widened before the day is set: going from a February to January 31, the
        // old maximum of 28 would otherwise cut the day down.
        updateDays();
        dayWheel.setValue(calendar.get(Calendar.DAY_OF_MONTH));
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        yearWheel.setWrapSelectorWheel(cyclic);
        monthWheel.setWrapSelectorWheel(cyclic);
        dayWheel.setWrapSelectorWheel(cyclic);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }

    @Override
    protected void onSubmit() {
        if (timeSelectListener != null) {
            timeSelectListener.onTimeSelect(pickedDay(dayWheel.getValue()).getTime());
        }
    }

    private void updateDays() {
        // Day 1 always exists, so it is a valid date to read the month length from; e.g. 2024 and
        // month 2 give 29. When the maximum shrinks, the wheel lowers a larger current day to it.
        dayWheel.setMaxValue(pickedDay(1).getActualMaximum(Calendar.DAY_OF_MONTH));
        dayWheel.setWrapSelectorWheel(cyclic);
    }

    private Calendar pickedDay(int day) {
        Calendar calendar = Calendar.getInstance();
        // Clearing the fields first leaves the time of day at midnight, so the reported Date
        // carries only the picked date.
        calendar.clear();
        calendar.set(yearWheel.getValue(), monthWheel.getValue() - 1, day);
        return calendar;
    }

    public interface OnTimeSelectListener {

        void onTimeSelect(Date date);
    }
}
