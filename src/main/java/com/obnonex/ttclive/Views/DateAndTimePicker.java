/*
 * Compound view of five NumberPickers (year, month, day, hour, minute) backed by one Calendar,
 * which holds the selected moment. Each listener turns a spinner move into a Calendar.add, then
 * updateSpinners copies every field back. Because of that, carries spread between fields; for
 * example, a minute moving from 59 to 0 advances the hour. The picker starts at the current time,
 * and the getters read the Calendar directly. Reflection turns the wheel dividers transparent and
 * the text white.
 */
package com.obnonex.ttclive.Views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.obnonex.ttclive.R;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.Calendar;

public class DateAndTimePicker extends LinearLayout {

    private static final String TAG = "DateTimePicker";
    /**
     * Holds the chosen date and time; the spinners only display it.
     */
    private Calendar calendar;

    private NumberPicker yearSpinner;
    private NumberPicker monthSpinner;
    private NumberPicker daySpinner;

    private NumberPicker hourSpinner;
    private NumberPicker minuteSpinner;
    private String[] mShortMonths;

    public DateAndTimePicker(Context context) {
        super(context);
        init(context);
    }

    public DateAndTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DateAndTimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // Inflates into this view, so the findViewById calls below need those ids in
        // date_and_time_picker.
        LayoutInflater.from(context).inflate(R.layout.date_and_time_picker, this, true);


        calendar = Calendar.getInstance();

        yearSpinner = (NumberPicker) findViewById(R.id.year_spinner);
        monthSpinner = (NumberPicker) findViewById(R.id.mount_spinner);
        daySpinner = (NumberPicker) findViewById(R.id.day_spinner);

        hourSpinner = (NumberPicker) findViewById(R.id.hour_spinner);
        minuteSpinner = (NumberPicker) findViewById(R.id.minute_spinner);

        mShortMonths = new DateFormatSymbols().getShortMonths();
        calendar.get(Calendar.YEAR);
        // Years range from 20 before to 20 after the current year.
        yearSpinner.setMaxValue(calendar.get(Calendar.YEAR) + 20);
        yearSpinner.setMinValue(calendar.get(Calendar.YEAR) - 20);
        setDividerColor(yearSpinner);
        setNumberPickerTextColor(yearSpinner);

        // Month values are Calendar's zero-based constants (0 is January), shown as short month
        // names from the default locale.
        monthSpinner.setMaxValue(Calendar.DECEMBER);
        monthSpinner.setMinValue(Calendar.JANUARY);
        monthSpinner.setDisplayedValues(mShortMonths);
        setDividerColor(monthSpinner);
        setNumberPickerTextColor(monthSpinner);

        // There is no fixed maximum here; updateSpinners sets it each time to the current month's
        // length.
        daySpinner.setMinValue(1);
        setDividerColor(daySpinner);
        setNumberPickerTextColor(daySpinner);

        hourSpinner.setMaxValue(23);
        hourSpinner.setMinValue(0);
        setDividerColor(hourSpinner);
        setNumberPickerTextColor(hourSpinner);


        minuteSpinner.setMaxValue(59);
        minuteSpinner.setMinValue(0);
        setDividerColor(minuteSpinner);
        setNumberPickerTextColor(minuteSpinner);

        // Runs after every range is set, so the initial values fall inside them.
        updateSpinners();

        // A year move is applied as a difference, so the month, time and (where it exists) the day
        // are kept.
        yearSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                calendar.setTimeInMillis(calendar.getTimeInMillis());
                calendar.add(Calendar.YEAR, newVal - oldVal);  // keeps the month: 29 Feb becomes 28 Feb
                updateSpinners();
            }
        });

        monthSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The wheel wraps, so December to January means one month forward, and add rolls
                // the year over. Without this check, the raw difference of -11 would go back
                // almost a year.
                if ((oldVal == Calendar.DECEMBER) && (newVal == Calendar.JANUARY))
                    calendar.add(Calendar.MONTH, 1);
                else if ((oldVal == Calendar.JANUARY) && (newVal == Calendar.DECEMBER))
                    calendar.add(Calendar.MONTH, -1);
                else
                    calendar.add(Calendar.MONTH, newVal - oldVal);
                updateSpinners();
            }
        });

        daySpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Read before the add, so it is the length of the month now shown, which matches
                // the spinner's maximum. In a 30-day month, 30 to 1 is +1 day into the next month.
                int maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                if ((oldVal == maxDays) && (newVal == 1))
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                else if ((oldVal == 1) && (newVal == maxDays))
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                else
                    calendar.add(Calendar.DAY_OF_MONTH, newVal - oldVal);
                updateSpinners();
            }
        });

        minuteSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Wrapping forward carries into the hour: 10:59 becomes 11:00 instead of 10:00.
                if ((oldVal == 59) && (newVal == 0))
                    calendar.add(Calendar.MINUTE, 1);
                else if ((oldVal == 0) && (newVal == 59))
                    calendar.add(Calendar.MINUTE, -1);
                else
                    calendar.add(Calendar.MINUTE, newVal - oldVal);
                updateSpinners();
            }
        });

        hourSpinner.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Wrapping from 23 to 0 moves to the next day, and from 0 to 23 to the previous
                // one.
                if ((oldVal == 23) && (newVal == 0))
                    calendar.add(Calendar.HOUR_OF_DAY, 1);
                else if ((oldVal == 0) && (newVal == 23))
                    calendar.add(Calendar.HOUR_OF_DAY, -1);
                else
                    calendar.add(Calendar.HOUR_OF_DAY, newVal - oldVal);
                updateSpinners();
            }
        });

    }

    /**
     * The day maximum is set before the day value, so the range matches the month being shown.
     * NumberPicker.setValue does not call the change listeners, so this does not loop back into
     * them.
     */
    private void updateSpinners() {
        yearSpinner.setValue(calendar.get(Calendar.YEAR));
        monthSpinner.setValue(calendar.get(Calendar.MONTH));
        daySpinner.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        daySpinner.setValue(calendar.get(Calendar.DAY_OF_MONTH));

        hourSpinner.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minuteSpinner.setValue(calendar.get(Calendar.MINUTE));
    }

    /**
     * Finds NumberPicker's private mSelectionDivider by name and replaces it with a transparent
     * drawable, hiding the divider lines. If no such field exists, nothing changes, and reflection
     * errors are only printed.
     */
    private void setDividerColor(NumberPicker picker) {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);  // 可访问私有成员,不安全
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(Color.TRANSPARENT);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // Stops after the first field with that name.
                break;
            }
        }
    }

    /**
     * Takes the first EditText child it finds and makes both the wheel Paint (from the private
     * mSelectorWheelPaint) and the input text white, returning true. It returns false if there is
     * no EditText child or if reflection fails for each one.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker) {
        final int count = numberPicker.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = numberPicker.getChildAt(i);
            if (child instanceof EditText)
                try {
                    Field selectorWheelPaintField = numberPicker.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(Color.WHITE);
                    ((EditText)child).setTextColor(Color.WHITE);
                    // Redraws so the wheel picks up the new paint color.
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e) {
                    Log.d(TAG, e.toString());
                }
                catch(IllegalAccessException e) {
                    Log.d(TAG, e.toString());                }
                catch(IllegalArgumentException e) {
                    Log.d(TAG, e.toString());                }
        }
        return false;
    }




    public long getTimeInMillis() {
        return calendar.getTimeInMillis();
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Zero-based, as with Calendar.MONTH: January is 0.
     */
    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHour() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinute() {
        return calendar.get(Calendar.MINUTE);
    }

}
