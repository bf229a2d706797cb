/*
 * Builds the option wheels on NumberPicker: setPicker stores the second and third level lists,
 * hides the wheels without data and fills each wheel with string labels. With linkage on, the
 * change listeners refill the lower wheels: a first-wheel change runs fillSecond, which also runs
 * fillThird. Submit reports the three selected indexes, not the items. Each refill puts the
 * refilled wheel back on its first item.
 */
package com.veltalia.online.ui.widget.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import com.veltalia.online.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One to three wheels of options. With linkage, the second wheel shows the list of the first
 * wheel's item and the third the list of the second's (province, city, district).
 */
public class OptionsPickerView<T> extends BasePickerView {

    private final NumberPicker wheel1;
    private final NumberPicker wheel2;
    private final NumberPicker wheel3;

    /**
     * Indexed by the first wheel's position; options3Items is indexed by the first and then the
     * second wheel's positions.
     */
    private ArrayList<ArrayList<T>> options2Items;
    private ArrayList<ArrayList<ArrayList<T>>> options3Items;
    private boolean linkage;
    private boolean cyclic;

    private OnOptionsSelectListener optionsSelectListener;

    public OptionsPickerView(Context context) {
        super(context, R.layout.pickerview_options);
        wheel1 = (NumberPicker) contentView.findViewById(R.id.options1);
        wheel2 = (NumberPicker) contentView.findViewById(R.id.options2);
        wheel3 = (NumberPicker) contentView.findViewById(R.id.options3);
        wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Refilling here resets the second and third wheels to index 0, so a new province
                // never keeps a city index that belonged to the old one.
                if (linkage) {
                    fillSecond();
                }
            }
        });
        wheel2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                if (linkage) {
                    fillThird();
                }
            }
        });
    }

    public void setPicker(ArrayList<T> options1Items) {
        // With null second and third lists both lower wheels are hidden and fillSecond leaves them
        // alone.
        setPicker(options1Items, null, null, false);
    }

    public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items,
                          ArrayList<ArrayList<ArrayList<T>>> options3Items, boolean linkage) {
        this.options2Items = options2Items;
        this.options3Items = options3Items;
        this.linkage = linkage;
        wheel2.setVisibility(options2Items == null ? View.GONE : View.VISIBLE);
        wheel3.setVisibility(options3Items == null ? View.GONE : View.VISIBLE);
        setLabels(wheel1, options1Items);
        fillSecond();
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        wheel1.setWrapSelectorWheel(cyclic);
        wheel2.setWrapSelectorWheel(cyclic);
        wheel3.setWrapSelectorWheel(cyclic);
    }

    public void setSelectOptions(int option1) {
        wheel1.setValue(option1);
        fillSecond();
    }

    public void setSelectOptions(int option1, int option2, int option3) {
        // This refills the lower wheels and resets them to 0, so option2 and option3 are set only
        // after it.
        setSelectOptions(option1);
        wheel2.setValue(option2);
        // The third list is picked from the new second value; fillThird resets wheel3 to 0, so
        // option3 comes last.
        fillThird();
        wheel3.setValue(option3);
    }

    public void setOnOptionsSelectListener(OnOptionsSelectListener optionsSelectListener) {
        this.optionsSelectListener = optionsSelectListener;
    }

    @Override
    protected void onSubmit() {
        if (optionsSelectListener != null) {
            // Indexes into the lists given to setPicker, not the items.
            optionsSelectListener.onOptionsSelect(wheel1.getValue(), wheel2.getValue(), wheel3.getValue());
        }
    }

    /**
     * Without linkage the second and third wheels keep their first lists.
     */
    private void fillSecond() {
        if (options2Items != null) {
            // Without linkage the second wheel always shows options2Items[0], whatever the first
            // wheel shows.
            setLabels(wheel2, options2Items.get(linkage ? wheel1.getValue() : 0));
        }
        fillThird();
    }

    private void fillThird() {
        if (options3Items != null) {
            setLabels(wheel3, options3Items.get(linkage ? wheel1.getValue() : 0).get(linkage ? wheel2.getValue() : 0));
        }
    }

    /**
     * The items replace the wheel's values and the wheel goes back to its first item. An empty or
     * null list shows one blank item.
     */
    private void setLabels(NumberPicker wheel, List<T> items) {
        int count = items == null ? 0 : items.size();
        // At least one slot, so maxValue (length - 1) never drops below 0; e.g. two items give
        // labels 0..1, and null or empty gives a single "".
        String[] labels = new String[Math.max(count, 1)];
        labels[0] = "";
        for (int i = 0; i < count; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // Clearing the old labels first keeps the wheel from indexing the previous, possibly
        // shorter, array while min and max change.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(0);
        // Changing the range can reset wrapping, so the cyclic flag is applied again.
        wheel.setWrapSelectorWheel(cyclic);
    }

    public interface OnOptionsSelectListener {

        void onOptionsSelect(int options1, int option2, int options3);
    }
}
