/*
 * Fetches the current asset's position history between the begin and end arguments and parses it
 * into points. It draws the route on the map as a polyline with a marker at the first point, then
 * steps the marker through the points once per second. Fetching, parsing and showRoute run in that
 * order inside the response callback. runPlayBack starts or pauses the stepping, which a Handler
 * drives by reposting the step Runnable. points, current and playing are shared by the callback,
 * the Runnable and runPlayBack.
 */
package com.obnonex.ttclive.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.Interface.PlayBackInterface;
import com.obnonex.ttclive.Interface.ServiceApi;
import com.obnonex.ttclive.Models.GPSInfo;
import com.obnonex.ttclive.Models.HistoryGPSInfo;
import com.obnonex.ttclive.R;
import com.obnonex.ttclive.Tools.AppDelegate;
import com.squareup.okhttp.ResponseBody;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import retrofit.Call;
import retrofit.Callback;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Plays back the current asset's route between the "beginDate" and "endDate" arguments (GMT).
 */
public class PlayBackFragment extends Fragment implements PlayBackInterface {
    private static final String TAG = "PlayBackFragment";
    private static final String BASE_URL = "https://new.tracker.example";
    /**
     * One point per second of playback, whatever the recorded time between points.
     */
    private static final long STEP_MILLIS = 1000;

    private AppInterface fragmentHolder;
    private MapView mapView;
    private GoogleMap map;
    private Marker marker;
    private TextView dateTv;
    private TextView speed;
    private TextView distance;

    private ArrayList<HistoryGPSInfo> points = new ArrayList<>();
    /**
     * Index of the point the marker shows. playing is true only while a step is posted.
     */
    private int current;
    private boolean playing;
    private final Handler handler = new Handler();
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // With three points starting at 0, the first run shows point 1 and reposts. The second
            // run shows point 2, finds no next point, and stops.
            if (current + 1 < points.size()) {
                showPoint(++current);
            }
            if (current + 1 < points.size()) {
                handler.postDelayed(this, STEP_MILLIS);
            } else {
                // The end of the route: the FAB shows play again.
                playing = false;
                fragmentHolder.setCheckFabPlayBack(true);
            }
        }
    };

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
        View view = inflater.inflate(R.layout.fragment_playback, container, false);
        findViews(view);
        mapView.onCreate(savedInstanceState);
        // The MapView needs its lifecycle calls forwarded, so onCreate and onResume are called
        // before the map is read.
        mapView.onResume();
        map = mapView.getMap();
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        MapsInitializer.initialize(getActivity());

        // A new history request starts each time the view is created. Both arguments are passed on
        // unchanged.
        getHistoryGPSInfo(getArguments().getString("beginDate"), getArguments().getString("endDate"));
        return view;
    }

    private void findViews(View view) {
        dateTv = (TextView) view.findViewById(R.id.playback_tv_date_info);
        speed = (TextView) view.findViewById(R.id.playback_tv_speed_info);
        distance = (TextView) view.findViewById(R.id.playback_tv_distance_info);
        mapView = (MapView) view.findViewById(R.id.mapview);
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentHolder.initFloatButton();
        fragmentHolder.setToolBarTitle(getString(R.string.playback));
        fragmentHolder.getToolbar().setBackgroundColor(getResources().getColor(R.color.white));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.cube_title));
        fragmentHolder.setDrawerSwipe(false);
        fragmentHolder.setToolBarArrow(true);
        fragmentHolder.setSearchVisibility(View.INVISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops stepping when the screen leaves the foreground. The shown point is kept, so a
        // later runPlayBack continues from it.
        handler.removeCallbacks(step);
        playing = false;
    }

    @Override
    public void getHistoryGPSInfo(String begin, String end) {
        // No converter is added: the raw body is parsed by hand in parseHistory.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        GPSInfo gpsInfo = AppDelegate.getInstance().getCurrentGPSInfo();
        String code = AppDelegate.getInstance().getCurrentUser().code;
        Call<ResponseBody> call = serviceApi.getHistoryGPSInfo(code, gpsInfo.id, begin, end);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Response<ResponseBody> response) {
                // Reset before parsing, so a body that fails to read or parse leaves an empty
                // route rather than the previous one. One bad point discards the whole history,
                // because parseHistory throws out of its loop.
                points = new ArrayList<>();
                if (response.body() != null) {
                    try {
                        points = parseHistory(response.body().string());
                    } catch (IOException | ParseException e) {
                        e.printStackTrace();
                    }
                }
                showRoute();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Throwable: " + t.toString());
                points = new ArrayList<>();
                showRoute();
            }
        });
    }

    // Each point: [time "yyyy-MM-dd'T'HH:mm:ss" GMT, lat, lng, speed, mileage].
    private ArrayList<HistoryGPSInfo> parseHistory(String body) throws ParseException {
        SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        input.setTimeZone(TimeZone.getTimeZone("GMT"));
        ArrayList<HistoryGPSInfo> result = new ArrayList<>();
        for (JsonElement element : new JsonParser().parse(body).getAsJsonArray()) {
            JsonArray point = element.getAsJsonArray();
            // Each entry needs at least five values. The time becomes epoch milliseconds, read as
            // GMT.
            result.add(new HistoryGPSInfo(input.parse(point.get(0).getAsString()).getTime(),
                    point.get(1).getAsDouble(), point.get(2).getAsDouble(),
                    point.get(3).getAsFloat(), point.get(4).getAsLong()));
        }
        return result;
    }

    private void showRoute() {
        // The answer can arrive after the fragment has detached, and then nothing is drawn.
        if (getActivity() == null) {
            return;
        }
        map.clear();
        if (points.isEmpty()) {
            // The holder gets false for an empty route and true below when there is something to
            // play.
            fragmentHolder.setCheckFabPlayBack(false);
            Snackbar.make(getActivity().findViewById(R.id.snackbarPosition), R.string.no_playback_points, Snackbar.LENGTH_LONG).show();
            return;
        }
        fragmentHolder.setCheckFabPlayBack(true);
        PolylineOptions route = new PolylineOptions();
        for (HistoryGPSInfo point : points) {
            route.add(new LatLng(point.lat, point.lng));
        }
        map.addPolyline(route);
        marker = map.addMarker(new MarkerOptions()
                .position(new LatLng(points.get(0).lat, points.get(0).lng))
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.mark_car)));
        // Zooms to level 12 on the first point. Later steps only pan with newLatLng, so the
        // current zoom is kept.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 12));
        current = 0;
        showPoint(0);
    }

    private void showPoint(int index) {
        HistoryGPSInfo point = points.get(index);
        LatLng place = new LatLng(point.lat, point.lng);
        marker.setPosition(place);
        map.moveCamera(CameraUpdateFactory.newLatLng(place));
        // Printed in the device's default zone, since no zone is set on this format.
        dateTv.setText(new SimpleDateFormat("dd/MM/yyyy' 'HH:mm").format(point.date));
        // "0.#" keeps at most one decimal and drops a trailing zero: 12.34 shows as 12.3, and 12.0
        // shows as 12.
        speed.setText(new DecimalFormat("0.#").format(point.speed) + " km/h");
        distance.setText(point.mileage + " km");
    }

    /**
     * Play from the shown point (from the start once the end was reached), or pause.
     */
    public void runPlayBack() {
        if (points.isEmpty()) {
            return;
        }
        if (playing) {
            handler.removeCallbacks(step);
            playing = false;
        } else {
            // At the last point, playback restarts from the first one. Otherwise it resumes from
            // current, and the first step comes after one STEP_MILLIS.
            if (current + 1 >= points.size()) {
                current = 0;
                showPoint(0);
            }
            playing = true;
            handler.postDelayed(step, STEP_MILLIS);
        }
    }
}
