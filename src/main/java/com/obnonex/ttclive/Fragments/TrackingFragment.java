/*
 * Shows a tracked vehicle on a Google map and keeps its position, speed, mileage, time and address
 * up to date by polling a web service. onCreateView takes the shared GPSInfo from AppDelegate,
 * binds the text views, sets up the map and builds the tip overlay. Setting up the map draws once
 * from the stored data, adds the stop-following tap listener and builds the timer. While the
 * fragment is resumed, a CountDownTimer fires about every 15 seconds and calls getGPSInfo; its
 * asynchronous response overwrites gpsInfo and calls initData to redraw, and onPause cancels the
 * timer. The firstStart and tracking flags, reset in onResume, decide whether the camera jumps to
 * zoom 12 or follows at the current zoom. When the IS_FROM_PUSH_LIST preference is set, the marker
 * position and shown time come from stored push values instead of polled data.
 */
package com.obnonex.ttclive.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.Interface.ServiceApi;
import com.obnonex.ttclive.Interface.TrackingInterface;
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

public class TrackingFragment extends Fragment implements TrackingInterface {
    private static final String TAG = "TrackingFragment";

    /**
     * Shared-preference keys read by initData to switch between polled data and the values stored
     * for a chosen push entry.
     */
    private static final String IS_FROM_PUSH_LIST = "is_from_push_list";
    private static final String PUSH_LAT = "push_lat";
    private static final String PUSH_LNG = "push_lng";
    private static final String PUSH_TIME = "push_time";
    private static final String ACC_ON = "acc_on";

    private static final String BASE_URL = "https://new.tracking.example";
    private TextView dateTv;
    private TextView distance;
    private TextView location;
    private TextView speed;
    private MapView mapView;
    private MarkerOptions mark;

    /**
     * Shared with AppDelegate's current GPSInfo; each successful poll overwrites its fields in
     * place before initData reads them.
     */
    private GPSInfo gpsInfo;
    private CountDownTimer countDownTimer;

    private GoogleMap map;
    /**
     * False until initData has moved the camera once; onResume sets it back to false so the next
     * redraw recenters at zoom 12.
     */
    private boolean firstStart;
    /**
     * While true, each redraw after the first moves the camera to the vehicle; a map tap sets it
     * false, and startTracking or onResume set it true again.
     */
    private boolean tracking = true;
    private View view;

    private AppInterface fragmentHolder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_tracking, container, false);
        gpsInfo = AppDelegate.getInstance().getCurrentGPSInfo();
        findViews(view);
        initMap(view, savedInstanceState);
        initHint(view);
        return view;
    }

    private void findViews(final View view) {
        dateTv = (TextView) view.findViewById(R.id.traking_tv_date_info);
        speed = (TextView) view.findViewById(R.id.traking_tv_speed_info);
        distance = (TextView) view.findViewById(R.id.traking_tv_distance_info);
        location = (TextView) view.findViewById(R.id.traking_location);
    }

    /**
     * Any tap on the map stops the camera from following; the marker still moves on each poll.
     */
    private void clickListener() {
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                tracking = false;
                Snackbar.make(view.findViewById(R.id.snackbarPosition),
                        R.string.stop_traking, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Cancels any earlier timer and builds a new one without starting it; onResume starts it. It
     * ticks every 15000 ms over a 110000 ms span, and onFinish restarts the same timer, so polling
     * repeats until cancel is called.
     */
    public void countdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownTimer = new CountDownTimer(110000, 15000) {

            public void onTick(long millisUntilFinished) {

                // The timer can still fire after the fragment is detached; skipping the tick then
                // avoids a poll whose redraw needs an activity.
                if (getActivity() == null) {
                    return;
                }

                getGPSInfo();
                Log.d(TAG, "GPSInfo data  refresh");
            }

            public void onFinish() {
                countDownTimer.start();
            }
        };
    }

    /**
     * Builds a Retrofit client on every poll and sends the single tracker id as a JSON array
     * string, e.g. id "123" becomes ["123"].
     */
    private void getGPSInfo() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final ServiceApi serviceApi = retrofit.create(ServiceApi.class);

        ArrayList<String> ids = new ArrayList<>();
        ids.add(gpsInfo.id);

        Gson gson = new Gson();
        Call<ArrayList<JsonArray>> call = serviceApi.getTrakObject(gson.toJsonTree(ids).toString());

        call.enqueue(new Callback<ArrayList<JsonArray>>() {
            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                // Reads only the first row, a positional array whose indexes 0 to 22 map to the
                // fields below in this order. Each value goes through JsonElement.toString with
                // quotes stripped: "\"54.3\"" becomes 54.3, a bare number stays as is, and JSON
                // null becomes the text null.
                if (response.body() != null && response.body().size() > 0) {
                    gpsInfo.id = response.body().get(0).get(0).toString().replaceAll("\"", "");
                    gpsInfo.imei = response.body().get(0).get(1).toString().replaceAll("\"", "");
                    gpsInfo.protocolClass = response.body().get(0).get(2).toString().replaceAll("\"", "");
                    gpsInfo.positionType = response.body().get(0).get(3).toString().replaceAll("\"", "");
                    gpsInfo.dataType = response.body().get(0).get(4).toString().replaceAll("\"", "");
                    gpsInfo.positionTime = response.body().get(0).get(5).toString().replaceAll("\"", "");
                    gpsInfo.sysTime = response.body().get(0).get(6).toString().replaceAll("\"", "");
                    gpsInfo.staticTime = response.body().get(0).get(7).toString().replaceAll("\"", "");
                    gpsInfo.isRealTime = response.body().get(0).get(8).toString().replaceAll("\"", "");
                    gpsInfo.isLocated = response.body().get(0).get(9).toString().replaceAll("\"", "");
                    gpsInfo.satelliteSignal = response.body().get(0).get(10).toString().replaceAll("\"", "");
                    gpsInfo.gsmSignal = response.body().get(0).get(11).toString().replaceAll("\"", "");
                    gpsInfo.lat = response.body().get(0).get(12).toString().replaceAll("\"", "");
                    gpsInfo.lng = response.body().get(0).get(13).toString().replaceAll("\"", "");
                    gpsInfo.alt = response.body().get(0).get(14).toString().replaceAll("\"", "");
                    gpsInfo.direct = response.body().get(0).get(15).toString().replaceAll("\"", "");
                    gpsInfo.speed = response.body().get(0).get(16).toString().replaceAll("\"", "");
                    gpsInfo.mileage = response.body().get(0).get(17).toString().replaceAll("\"", "");
                    gpsInfo.launchHours = response.body().get(0).get(18).toString().replaceAll("\"", "");
                    gpsInfo.alerts = response.body().get(0).get(19).toString().replaceAll("\"", "");
                    gpsInfo.status = response.body().get(0).get(20).toString().replaceAll("\"", "");
                    gpsInfo.originalAlerts = response.body().get(0).get(21).toString().replaceAll("\"", "");
                    gpsInfo.originalStatus = response.body().get(0).get(22).toString().replaceAll("\"", "");
                    initData();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Throwable: " + t.toString());
            }
        });
    }

    /**
     * Also called from initMap with the data AppDelegate already held, before any poll.
     */
    private void initData() {

        // The Geocoder needs a context, so the address line is only refreshed while attached; one
        // result is requested.
        if (getActivity() != null) {
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
            // Quotes are stripped again here, since this path also runs on data that did not pass
            // through the poll callback.
            gpsInfo.lat = gpsInfo.lat.replace("\"", "");
            gpsInfo.lng = gpsInfo.lng.replace("\"", "");
            try {
                List<Address> addresses = geocoder.getFromLocation(Double.valueOf(gpsInfo.lat),
                        Double.valueOf(gpsInfo.lng), 1);

                if (addresses != null) {
                    if (addresses.size() > 0) {
                        String address = addresses.get(0).getAddressLine(0);
                        String city = addresses.get(0).getLocality();
                        String country = addresses.get(0).getCountryName();
                        String knownName = addresses.get(0).getFeatureName();
                        // Joins country, city, first address line and feature name with commas; a
                        // part the Address lacks shows as null in the text.
                        location.setText(country + ", " + city + ", " + address + ", " + knownName);
                    }
                }

            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
        }

        gpsInfo.speed = gpsInfo.speed.replace("\"", "");
        speed.setText(gpsInfo.speed + " km/h");
        // The position time is parsed as UTC with no zone in the text and formatted in the
        // device's default zone as day/month/year hours:minutes.
        SimpleDateFormat formatForParse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatForParse.setTimeZone(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat formatForSet = new SimpleDateFormat("dd/MM/yyyy' 'HH:mm");
        gpsInfo.positionTime = gpsInfo.positionTime.replaceAll("\"", "");
        Date d = null;
        try {
            d = formatForParse.parse(gpsInfo.positionTime);
            // In push mode the stored PUSH_TIME millis are shown instead, defaulting to 0 when
            // absent, but only if positionTime still parses; a ParseException leaves the old date
            // text.
            if (AppDelegate.getSharedPreferences().getBoolean(IS_FROM_PUSH_LIST, false)) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(AppDelegate.getSharedPreferences().getLong(PUSH_TIME, 0));
                dateTv.setText(formatForSet.format(calendar.getTime()));
            } else {
                dateTv.setText(formatForSet.format(d));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        gpsInfo.mileage = gpsInfo.mileage.replace("\"", "");
        // The mileage is cut at the first dot without rounding: "1234.56" shows as "1234 km".
        int pos = gpsInfo.mileage.indexOf(".");

        if (pos != -1) {
            gpsInfo.mileage = gpsInfo.mileage.substring(0, pos);
        }

        distance.setText(gpsInfo.mileage + " km");
        LatLng place = null;
        if (AppDelegate.getSharedPreferences().getBoolean(IS_FROM_PUSH_LIST, false)) {
            // Push coordinates are stored as floats and fall back to 0 when absent.
            float lat = AppDelegate.getSharedPreferences().getFloat(PUSH_LAT, 0);
            float lng = AppDelegate.getSharedPreferences().getFloat(PUSH_LNG, 0);
            place = new LatLng(lat, lng);
        } else {
            try {
                place = new LatLng(Double.valueOf(gpsInfo.lat), Double.valueOf(gpsInfo.lng));
            } catch (NumberFormatException e) {
                return;  // no fix (lat or lng came as JSON null): the marker stays where it was
            }
        }

        // On the first redraw after onResume the camera jumps to zoom 12 and firstStart is set;
        // later redraws keep the user's zoom and move only while tracking is true.
        if (firstStart) {
            if (tracking) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        place, map.getCameraPosition().zoom));
            }

        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    place, 12));
            firstStart = true;
        }

        // The ACC marker icon is used only in push mode with the ACC_ON flag set; polled data
        // always gets the plain car icon.
        if (AppDelegate.getSharedPreferences().getBoolean(IS_FROM_PUSH_LIST, false)) {
            if (AppDelegate.getSharedPreferences().getBoolean(ACC_ON, false)) {
                mark = new MarkerOptions()
                        .position(place)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_car_acc));
            } else {
                mark = new MarkerOptions()
                        .position(place)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_car));
            }
        } else {
            mark = new MarkerOptions()
                    .position(place)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_car));
        }
        // Clearing first leaves exactly one marker on the map, at the newest position.
        map.clear();
        map.addMarker(mark);
    }

    /**
     * Same tip flow as on the profile screen, with the per-screen key "showTipsTrack": tapping the
     * background hides it for now, and OK hides it and turns tips off globally if the checkbox
     * image is selected, otherwise for this screen only.
     */
    private void initHint(final View view) {
        final ImageView image = (ImageView) view.findViewById(R.id.background);
        final Button okButton = (Button) view.findViewById(R.id.help_ok_button);

        if (AppDelegate.getInstance().isShowTips() && AppDelegate.getSharedPreferences().getBoolean("showTipsTrack", true)) {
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

                if (view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                    AppDelegate.getInstance().dontShowTips();
                } else {
                    AppDelegate.getSharedPreferences().edit().putBoolean("showTipsTrack", false).apply();
                }
            }
        });

        view.findViewById(R.id.asset_checkbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (view.findViewById(R.id.asset_checkbox_image).isSelected()) {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(false);
                } else {
                    view.findViewById(R.id.asset_checkbox_image).setSelected(true);
                }
            }
        });
    }

    /**
     * The MapView is created and resumed by hand. If getMap returns null, or anything here throws
     * (the exception is only printed), map stays null, so onResume starts no timer and nothing is
     * drawn.
     */
    private void initMap(View v, Bundle savedInstanceState) {
        try {
            mapView = (MapView) v.findViewById(R.id.mapview);
            mapView.onCreate(savedInstanceState);
            mapView.onResume();

            map = mapView.getMap();

            if (map != null) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                map.setMyLocationEnabled(false);
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setCompassEnabled(true);
                map.getUiSettings().setRotateGesturesEnabled(true);
                map.getUiSettings().setZoomGesturesEnabled(true);

                MapsInitializer.initialize(getActivity());

                // initData runs before the listener and timer exist and draws from the stored
                // gpsInfo, setting firstStart, which onResume then resets.
                initData();
                clickListener();
                countdown();
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {

            // Builds a timer like the one in countdown when none exists yet; otherwise the
            // existing one is restarted from its full span.
            if (countDownTimer == null) {
                countDownTimer = new CountDownTimer(110000, 15000) {

                    public void onTick(long millisUntilFinished) {

                        if (getActivity() == null) {
                            return;
                        }

                        getGPSInfo();
                        Log.d(TAG, "GPSInfo data  refresh");
                    }

                    public void onFinish() {
                        countDownTimer.start();
                    }
                };
                countDownTimer.start();
            } else {
                countDownTimer.start();
            }

        }
        // Reset after the timer starts; the first tick's response arrives asynchronously, so that
        // redraw recenters at zoom 12 and follows.
        firstStart = false;
        tracking = true;
    }

    @Override
    public void onPause() {
        // Cancelling stops polling while the fragment is not visible; onResume starts it again.
        super.onPause();

        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Recenters at the current zoom on the last polled coordinates, not the push coordinates, and
     * turns following back on for later polls.
     */
    @Override
    public void startTracking() {
        tracking = true;

        if (map != null) {
            try {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(Double.valueOf(gpsInfo.lat), Double.valueOf(gpsInfo.lng)), map.getCameraPosition().zoom));
            } catch (NumberFormatException e) {
                e.printStackTrace();  // no fix: the camera stays, the next poll with one moves it
            }
        }
    }
}
