/*
 * An ImageView that carries a fixed push value, read once from its XML attribute, and a checked
 * flag that its drawable mirrors.
 */
package com.obnonex.ttclive.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnonex.ttclive.R;

/**
 * An alarm toggle: the push value of its row (app:pushValue) and a checked state that shows.
 */
public class MyImageView extends ImageView {
    private long pushValue;
    private boolean checked;

    public MyImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MyImageView);
        // Defaults to 0 when the attribute is absent. The value is read as an int and widened to
        // long.
        pushValue = a.getInt(R.styleable.MyImageView_pushValue, 0);
        a.recycle();
        // Every new view starts checked and shows alarm_on.
        setChecked(true);
    }

    public long getPushValue() {
        return pushValue;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setImageResource(checked ? R.drawable.alarm_on : R.drawable.alarm_off);
    }
}
