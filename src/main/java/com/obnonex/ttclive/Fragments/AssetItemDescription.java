/*
 * Shows the latest reported state of one tracked asset and keeps it up to date while the screen is
 * visible: a place name from reverse geocoding, speed, mileage, position time, ACC state and
 * voltage. onCreateView takes the current GPSInfo from AppDelegate, binds the views, fills them
 * through initData and builds a repeating CountDownTimer. onResume sets up the host toolbar and
 * starts that timer, and onPause cancels it. Each tick that fetches calls getGPSInfo, which posts
 * the asset id to the tracking service, overwrites the gpsInfo fields with the first returned row
 * and runs initData again. When the screen was opened from a push notification, shared preferences
 * supply the shown name, the time and the first ACC state.
 */
package com.obnonex.ttclive.Fragments;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.Interface.ServiceApi;
import com.obnonex.ttclive.LaunchActivity;
import com.obnonex.ttclive.Models.GPSInfo;
import com.obnonex.ttclive.R;
import com.obnonex.ttclive.Tools.AppDelegate;
import com.rey.material.widget.Button;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class AssetItemDescription extends Fragment {

    private final static String TAG = "AssetItemDescription";
    private static final String BASE_URL = "https://new.tracking.example";
    /**
     * Shared-preference keys: when IS_FROM_PUSH_LIST is true, PUSH_CAR_NAME, PUSH_TIME (epoch
     * millis) and ACC_ON replace the name, time and ACC values that would otherwise come from
     * gpsInfo.
     */
    private static final String IS_FROM_PUSH_LIST = "is_from_push_list";
    private static final String PUSH_CAR_NAME = "push_car_name";
    private static final String PUSH_TIME = "push_time";
    private static final String ACC_ON = "acc_on";

    /**
     * Host activity, cast in onAttach; every button action and toolbar change goes through it.
     */
    private AppInterface fragmentHolder;

    private TextView dateTv;
    private TextView speed;
    private TextView distance;
    private TextView location;
    private TextView name;
    private TextView acc;
    private TextView battery;

    private ImageView icon;
    private ImageView iconAcc;

    private LinearLayout playBack;
    private LinearLayout edit;
    private LinearLayout track;
    private LinearLayout batteryLL;

    /**
     * Object returned by AppDelegate.getCurrentGPSInfo; initData and getGPSInfo change its string
     * fields in place rather than working on a copy.
     */
    private GPSInfo gpsInfo;
    private ImageView assetLocation;
    private Animator scaleShadow;
    /**
     * Address shown by the last initData; it starts empty so the first load always differs and
     * plays the marker animation.
     */
    private String oldLocal = "";
    private CountDownTimer countDownTimer;
    /**
     * False until the timer's first tick has been skipped, and true from then on, so the immediate
     * tick after onResume or after a restart in onFinish does fetch.
     */
    private boolean firstStart;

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
        View view = inflater.inflate(R.layout.fragment_asset_description, container, false);

        // Must be read before initData, which leaves for LaunchActivity when no asset is current.
        gpsInfo = AppDelegate.getInstance().getCurrentGPSInfo();
        scaleShadow = AnimatorInflater.loadAnimator(getActivity(), R.animator.scale_shadow);
        findViews(view);
        initData();
        clickListener();
        firstStart = false;
        // Only builds the timer, and onResume starts it; firstStart is reset just before so the
        // first tick is skipped, because initData has just filled the views.
        countdown();
        initHint(view);
        // Runs after initData so the pushed ACC state overrides the one derived from
        // gpsInfo.status; later refreshes through initData show the status again.
        if (AppDelegate.getSharedPreferences().getBoolean(IS_FROM_PUSH_LIST, false)){
            setAcc(AppDelegate.getSharedPreferences().getBoolean(ACC_ON, false));
        }
        return view;
    }

    private void clickListener() {
        playBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onPlayBackClickDateSelecter();
            }
        });
        track.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onTrackClick();
            }
        });

        edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragmentHolder.onEditClick();
            }
        });
    }

    /**
     * Renders gpsInfo into the views, once from onCreateView and again after each successful
     * refresh. Each string field is stripped of double quotes first, because values keep the
     * quotes of their JSON text.
     */
    private void initData() {
        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
        String address = "no address";

        if (gpsInfo == null){
            startActivity(new Intent(getActivity(), LaunchActivity.class));
            getActivity().finish();
            return;
        }
        gpsInfo.lat = gpsInfo.lat.replace("\"","");
        gpsInfo.lng = gpsInfo.lng.replace("\"","");
        // On an IOException, a lat or lng that is no number (JSON null when the asset has no fix),
        // or no results, the location text keeps its previous value and address stays "no address".
        try {
            List<Address> addresses =
                    geocoder.getFromLocation(Double.valueOf(gpsInfo.lat), Double.valueOf(gpsInfo.lng), 1);

            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0).getAddressLine(0);
                String city = addresses.get(0).getLocality();
                String country = addresses.get(0).getCountryName();
                String knownName = addresses.get(0).getFeatureName();

                // Parts are joined country first, skipping null ones, e.g. country "C", locality
                // "L", address line "A" and feature "F" give "C, L, A, F".
                String locationAddress = country;
                if (city != null) {
                    locationAddress += ", " + city;
                }
                if (address != null) {
                    locationAddress += ", " + address;
                }
                if (knownName != null) {
                    locationAddress += ", " + knownName;
                }
                location.setText(locationAddress);
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }
        gpsInfo.speed = gpsInfo.speed.replace("\"","");
        speed.setText(gpsInfo.speed + " km/h");
        Date date;
        // Position time is read as a UTC timestamp with no zone suffix and shown in the device's
        // default zone as day/month/year hours:minutes; a string of any other shape throws
        // ParseException and the date text keeps its old value.
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        input.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat output = new SimpleDateFormat("dd/MM/yyyy' 'HH:mm");
        gpsInfo.positionTime = gpsInfo.positionTime.replaceAll("\"","");
        try {
            date = input.parse(gpsInfo.positionTime);
            // Even in push mode the position time must parse; only then is the stored push time
            // shown in its place.
            if (AppDelegate.getSharedPreferences().getBoolean(IS_FROM_PUSH_LIST, false)){
                Calendar calendar= Calendar.getInstance();
                calendar.setTimeInMillis(AppDelegate.getSharedPreferences().getLong(PUSH_TIME, 0));
                dateTv.setText(output.format(calendar.getTime()));
            } else {
                dateTv.setText(output.format(date));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        gpsInfo.mileage = gpsInfo.mileage.replace("\"","");
        // Mileage is cut at the first dot, not rounded: "1234.9" shows as "1234 km".
        int indexEndPoint = gpsInfo.mileage.indexOf(".");
        if (indexEndPoint != -1){
            gpsInfo.mileage = gpsInfo.mileage.substring(0, indexEndPoint);
        }

        distance.setText(String.format("%s km", gpsInfo.mileage));
        if(AppDelegate.getSharedPreferences().getBoolean(IS_FROM_PUSH_LIST, false)){
            name.setText(AppDelegate.getSharedPreferences().getString(PUSH_CAR_NAME, ""));
        }else {
            name.setText(gpsInfo.name);
        }

        // The icon type is matched by substring in this order; an icon string that matches none
        // keeps the image the view already has.
        if (gpsInfo.icon.contains("motorcycle")) {
            icon.setImageResource(R.drawable.icon_bike);
        } else if (gpsInfo.icon.contains("car") ||
                gpsInfo.icon.contains("bus")) {
            icon.setImageResource(R.drawable.icon_car2);
        } else if (gpsInfo.icon.contains("boat") ||
                gpsInfo.icon.contains("liner") ||
                gpsInfo.icon.contains("steamer") ||
                gpsInfo.icon.contains("yatch")) {
            icon.setImageResource(R.drawable.icon_boat);
        }
        // animate the location marker only when the address has changed
        if (!oldLocal.equals(address)) {
            scaleShadow.setTarget(assetLocation);
            scaleShadow.start();
            oldLocal = address;
        }

        // Status "1" means ACC on; any other value, including "0", shows it as off.
        if (gpsInfo.status.equals("1")) {
            acc.setText(getText(R.string.acc_is_on));
            setBackgroundImageView(iconAcc, R.drawable.asset_background_green);
            iconAcc.setImageResource(R.drawable.key);
        } else {
            acc.setText(getText(R.string.acc_is_off));
            setBackgroundImageView(iconAcc, R.drawable.asset_background_white);
            iconAcc.setImageResource(R.drawable.key2);
        }
        // An alt of exactly "0" hides the voltage row; any other text, e.g. "12.4", is shown as
        // "12.4 V".
        if (!gpsInfo.alt.equals("0")) {
            batteryLL.setVisibility(View.VISIBLE);
            battery.setText(gpsInfo.alt + " V");
        } else {
            batteryLL.setVisibility(View.GONE);
        }
    }

    /**
     * setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
     * setBackgroundDrawable.
     */
    public void setBackgroundImageView(ImageView iv, int resDrawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            iv.setBackgroundDrawable(getResources().getDrawable(resDrawable));
        } else {
            iv.setBackground(getResources().getDrawable(resDrawable));
        }
    }

    /**
     * Gives the same result as the status branch of initData, driven by a flag; onCreateView uses
     * it for the ACC state stored with a push.
     */
    public void setAcc(boolean accFlag){
        if(accFlag){
            setBackgroundImageView(iconAcc, R.drawable.asset_background_green);
            iconAcc.setImageResource(R.drawable.key);
            acc.setText(getText(R.string.acc_is_on));
        }else {
            setBackgroundImageView(iconAcc, R.drawable.asset_background_white);
            iconAcc.setImageResource(R.drawable.key2);
            acc.setText(getText(R.string.acc_is_off));
        }

    }

    /**
     * Shows the help overlay only when tips are on globally and this screen's "showTipsAsset" flag
     * (default true) is still set. Tapping the dimmed background hides it for this view only,
     * while OK hides it and records the choice.
     */
    private void initHint(final View view) {
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        final Button okButton = (Button) view.findViewById(R.id.help_ok_button);

        if (AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsAsset", true)) {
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

                    // A checked box turns tips off for every screen through AppDelegate; an
                    // unchecked one turns off only this screen's tip.
                    if (view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                        AppDelegate.getInstance().dontShowTips();
                    } else {
                        AppDelegate.getSharedPreferences().edit().putBoolean("showTipsAsset", false).apply();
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

    private void findViews(View view) {
        dateTv = (TextView) view.findViewById(R.id.asset_tv_date_info);
        speed = (TextView) view.findViewById(R.id.asset_tv_speed_info);
        distance = (TextView) view.findViewById(R.id.asset_tv_distance_info);
        location = (TextView) view.findViewById(R.id.asset_location);
        name = (TextView) view.findViewById(R.id.asset_name);
        acc = (TextView) view.findViewById(R.id.asset_acc);
        battery = (TextView) view.findViewById(R.id.asset_battery);
        playBack = (LinearLayout) view.findViewById(R.id.asset_playback);
        track = (LinearLayout) view.findViewById(R.id.asset_track);
        edit = (LinearLayout) view.findViewById(R.id.asset_edit);
        batteryLL = (LinearLayout) view.findViewById(R.id.asset_battery_ll);
        icon = (ImageView) view.findViewById(R.id.asset_icon_type);
        iconAcc = (ImageView) view.findViewById(R.id.asset_icon_acc);
        assetLocation = (ImageView) view.findViewById(R.id.asset_icon_location_shadow);
    }

    @Override
    public void onResume() {
        super.onResume();
        // With no current asset initData has already started LaunchActivity and finished the host.
        if (gpsInfo == null) {
            return;
        }
        // The host's controls are set again on each resume: the asset name as title, a white
        // toolbar, drawer swipe off, the back arrow on and search hidden.
        fragmentHolder.initFloatButton();
        // countDownTimer is always created in onCreateView before this runs.
        fragmentHolder.setToolBarTitle(gpsInfo.name);
        fragmentHolder.getToolbar().setBackgroundColor(getActivity().getResources().getColor(R.color.white));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.cube_title));
        fragmentHolder.setDrawerSwipe(false);
        fragmentHolder.setToolBarArrow(true);
        fragmentHolder.setSearchVisibility(View.INVISIBLE);

        // CountDownTimer calls onTick at once on start, and firstStart is already true after the
        // first run, so returning to this screen fetches right away.
        countDownTimer.start();
    }

    /**
     * Cancels any earlier timer and builds a new one of 110 s with 30 s steps. Ticks land near 0,
     * 30, 60 and 90 s, and onFinish at 110 s restarts it, so fetches are about 30 s apart with a
     * 20 s gap across each restart.
     */
    public void countdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(110000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks that arrive after the fragment has left its activity are ignored.
                if(AssetItemDescription.this.getActivity() != null) {
                    // the first tick fires right away, data is already loaded then
                    if (firstStart) {
                        getGPSInfo();
                    } else {
                        firstStart = true;
                    }
                }
            }

            @Override
            public void onFinish() {
                // Restarts the same timer, so polling goes on until onPause cancels it.
                countDownTimer.start();
            }
        };
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops polling while the screen is not in front; onResume starts it again.
        countDownTimer.cancel();
    }


    /**
     * Builds a Retrofit client on each call and asks for the asset by id, sent as a JSON array
     * string: id "42" becomes ["42"]. The reply is a list of rows, and each row is a JSON array of
     * values.
     */
    private void getGPSInfo() {
        Retrofit retrofit = new Retrofit
                .Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        ServiceApi service = retrofit.create(ServiceApi.class);

        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(gpsInfo.id);
        Call<ArrayList<JsonArray>> call = service.getTrakObject(new Gson().toJsonTree(arrayList).toString());
        call.enqueue(new Callback<ArrayList<JsonArray>>() {
            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                // Fields are taken by position from the first row only, so this order must match
                // the server's column order. JsonElement.toString keeps the quotes, hence the
                // replaceAll on each value.
                // An empty answer (the asset is gone) leaves the screen as it is.
                if (response.body() != null && response.body().size() > 0) {
                    // A reply that lands after the fragment has left its activity is dropped,
                    // because initData needs the activity for the geocoder.
                    if (AssetItemDescription.this.getActivity() != null) {
                            gpsInfo.id = response.body().get(0).get(0).toString().replaceAll("\"","");
                            gpsInfo.imei = response.body().get(0).get(1).toString().replaceAll("\"","");
                            gpsInfo.protocolClass = response.body().get(0).get(2).toString().replaceAll("\"","");
                            gpsInfo.positionType = response.body().get(0).get(3).toString().replaceAll("\"","");
                            gpsInfo.dataType = response.body().get(0).get(4).toString().replaceAll("\"","");
                            gpsInfo.positionTime = response.body().get(0).get(5).toString().replaceAll("\"","");
                            gpsInfo.sysTime = response.body().get(0).get(6).toString().replaceAll("\"","");
                            gpsInfo.staticTime = response.body().get(0).get(7).toString().replaceAll("\"","");
                            gpsInfo.isRealTime = response.body().get(0).get(8).toString().replaceAll("\"","");
                            gpsInfo.isLocated = response.body().get(0).get(9).toString().replaceAll("\"","");
                            gpsInfo.satelliteSignal = response.body().get(0).get(10).toString().replaceAll("\"","");
                            gpsInfo.gsmSignal = response.body().get(0).get(11).toString().replaceAll("\"","");
                            gpsInfo.lat = response.body().get(0).get(12).toString().replaceAll("\"","");
                            gpsInfo.lng = response.body().get(0).get(13).toString().replaceAll("\"","");
                            gpsInfo.alt = response.body().get(0).get(14).toString().replaceAll("\"","");
                            gpsInfo.direct = response.body().get(0).get(15).toString().replaceAll("\"","");
                            gpsInfo.speed = response.body().get(0).get(16).toString().replaceAll("\"","");
                            gpsInfo.mileage = response.body().get(0).get(17).toString().replaceAll("\"","");
                            gpsInfo.launchHours = response.body().get(0).get(18).toString().replaceAll("\"","");
                            gpsInfo.alerts = response.body().get(0).get(19).toString().replaceAll("\"","");
                            gpsInfo.status = response.body().get(0).get(20).toString().replaceAll("\"","");
                            gpsInfo.originalAlerts = response.body().get(0).get(21).toString().replaceAll("\"","");
                            gpsInfo.originalStatus = response.body().get(0).get(22).toString().replaceAll("\"","");
                        // Re-renders with the new values, which repeats the geocoder lookup and
                        // replays the marker animation if the address changed.
                        initData();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Failures are only logged; the views keep their last values and the next tick
                // tries again.
                Log.d(TAG, "Throwable: " + t.toString());
            }
        });
    }
}
