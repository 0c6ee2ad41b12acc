/*
 * Lets the user pick the begin and end of a playback period with two DateAndTimePicker views, and
 * the host reads them through DatePickerInterface as GMT strings. The status button steps back
 * through the host, while track and edit go to the host's handlers. A first-use help overlay works
 * as it does on the asset screen, under its own "showTipsDate" flag.
 */
package com.obnonex.ttclive.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.Interface.DatePickerInterface;
import com.obnonex.ttclive.R;
import com.obnonex.ttclive.Tools.AppDelegate;
import com.obnonex.ttclive.Views.DateAndTimePicker;
import com.rey.material.widget.Button;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * The host reads the chosen range through getBeginDate and getEndDate, which need the pickers
 * bound by onCreateView.
 */
public class DatePickerFragment extends Fragment implements DatePickerInterface {
    private DateAndTimePicker beginDatePicker;
    private DateAndTimePicker endDatePicker;

    private AppInterface fragmentHolder;

    private LinearLayout statusButton;
    private LinearLayout editButton;
    private LinearLayout trackButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // The host must implement AppInterface; otherwise attachment fails with a
            // ClassCastException whose message is the activity's description.
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_picker, container, false);

        findViews(view);
        clickListeners();
        initHint(view);
        return view;
    }

    /**
     * The overlay appears when tips are on globally and "showTipsDate" (default true) is still
     * set; tapping the background hides it for the current view only.
     */
    private void initHint(final View view) {
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        final Button okButton = (Button) view.findViewById(R.id.help_ok_button);

        if (AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsDate", true)) {
            image.setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_arrow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.help_ok_button).setVisibility(View.VISIBLE);
            view.findViewById(R.id.asset_checkbox).setVisibility(View.VISIBLE);
        }

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setVisibility(View.GONE);
                view.findViewById(R.id.help_arrow).setVisibility(View.GONE);
                view.findViewById(R.id.help_text).setVisibility(View.GONE);
                view.findViewById(R.id.help_ok_button).setVisibility(View.GONE);
                view.findViewById(R.id.asset_checkbox).setVisibility(View.GONE);
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                image.setVisibility(View.GONE);
                view.findViewById(R.id.help_arrow).setVisibility(View.GONE);
                view.findViewById(R.id.help_text).setVisibility(View.GONE);
                view.findViewById(R.id.help_ok_button).setVisibility(View.GONE);
                view.findViewById(R.id.asset_checkbox).setVisibility(View.GONE);

                // A checked box disables tips for every screen; otherwise only this screen's flag
                // is cleared, so the overlay stays hidden on later visits.
                if (view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                    AppDelegate.getInstance().dontShowTips();
                } else {
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsDate", false).apply();
                }
            }
        });

        view.findViewById(R.id.asset_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The image's selected state is the checkbox value that the OK handler reads.
                if (view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(false);
                } else {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(true);
                }
            }
        });
    }

    private void clickListeners() {
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status button leaves the picker by acting like the back key on the host.
                fragmentHolder.onBackPressed();
            }
        });

        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onTrackClick();
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onEditClick();
            }
        });
    }

    private void findViews(View view) {
        statusButton = (LinearLayout) view.findViewById(R.id.datepiker_status);
        editButton = (LinearLayout) view.findViewById(R.id.datepiker_edit);
        trackButton = (LinearLayout) view.findViewById(R.id.datepiker_track);
        beginDatePicker = (DateAndTimePicker) view.findViewById(R.id.fragment_date_picker_begin_date);
        endDatePicker = (DateAndTimePicker) view.findViewById(R.id.fragment_date_picker_end_date);
    }

    @Override
    public String getBeginDate() {
        // Picker time is formatted in GMT, not the device zone: at UTC+2 a local 10:00 comes back
        // as 08:00:00 of the same day, in "yyyy-MM-dd HH:mm:ss" form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(beginDatePicker.getTimeInMillis());
    }

    @Override
    public String getEndDate() {
        // Same GMT conversion and pattern as getBeginDate, applied to the end picker.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(endDatePicker.getTimeInMillis());
    }

    private String verificateDate(int date) {
        String result;
        if(date < 10) {
            result = "0"+date;
        }else{
            result = ""+date;
        }

        return result;
    }
}
