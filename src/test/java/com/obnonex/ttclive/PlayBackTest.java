/*
 * These tests cover the playback screen. They pick a time range, check the history request it
 * sends, and follow the shown point as the FAB plays and pauses. openRange gets there from
 * sign-in: it turns the picker wheels through pick and then taps the FAB. historyQuery reads the
 * range back from the recorded request paths. tap sends raw touch events, so a view that is not
 * clickable stays inert, and idle moves the main looper clock forward so that timed steps run. The
 * gmt format is shared by these helpers, and it only parses as GMT once openRange has set its
 * zone.
 */
package com.obnonex.ttclive;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.NumberPicker;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayBackTest extends AppTestCase {
    /**
     * openRange sets this format's zone to GMT, and it must run before any parse.
     */
    private final SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Test
    public void aPickedRangeOpensPlaybackWithItsPointsAndPlayPauses() throws Exception {
        MainActivity main = openRange("2026-12-16 08:30:00", "2026-12-16 11:30:00");
        // One marker means the first playback point is on the map.
        waitFor(() -> map(main).getMarkers().size() == 1);
        Map<String, String> range = historyQuery();
        // Only the minute prefix is checked, since the seconds sent may differ from the picked
        // ":00". The id must be the first asset's.
        assertTrue(range.toString(), range.get("b").startsWith("2026-12-16 08:30:")
                && range.get("e").startsWith("2026-12-16 11:30:") && range.get("id").equals("10001"));
        // Before play, the screen holds the range's first point.
        assertAt(main, 52.5093, 13.376, "35 km/h\n12312 km");

        // The first tap starts playback. After one second of looper time the marker has moved to
        // the next point.
        tap(main.findViewById(R.id.home_fab));
        idle(1);
        assertAt(main, 52.520008, 13.404954, "42 km/h\n12345 km");
        // The second tap pauses, so five idle seconds leave the same point.
        tap(main.findViewById(R.id.home_fab));
        idle(5);
        assertAt(main, 52.520008, 13.404954, "42 km/h\n12345 km");
        // The third tap resumes, and one more second brings the third point.
        tap(main.findViewById(R.id.home_fab));
        idle(1);
        assertAt(main, 52.5316, 13.4239, "51 km/h\n12371 km");
    }

    @Test
    public void anEmptyRangeDisablesTheFabAndTheStatusFabAsksForTheLast24Hours() throws Exception {
        MainActivity main = openRange("2026-12-16 12:30:00", "2026-12-16 13:30:00");
        // The trailing newline makes the message match a whole line.
        waitFor(() -> text(main).contains(main.getString(R.string.no_playback_points) + "\n"));
        // Not clickable, so tap() on it does nothing.
        assertFalse(main.findViewById(R.id.home_fab).isClickable());
        assertTrue(map(main).getMarkers().isEmpty());

        // The status screen's FAB asks for the 24 hours up to now.
        main.onBackPressed();
        main.onBackPressed();
        waitFor(() -> main.findViewById(R.id.asset_tv_speed_info) != null);
        // Read before the tap, so the end the app sends must lie within a minute of it.
        long now = System.currentTimeMillis();
        tap(main.findViewById(R.id.home_fab));
        waitFor(() -> main.findViewById(R.id.mapview) != null);
        long begin = gmt.parse(historyQuery().get("b")).getTime();
        long end = gmt.parse(historyQuery().get("e")).getTime();
        assertTrue(Math.abs(end - now) < 60000);
        // The span is exactly 24 h: 86,400,000 ms.
        assertEquals(24 * 3600 * 1000L, end - begin);
        // The seed's points span 18 h: a 24 h span holding any holds its first or last one.
        boolean any = false;
        for (String time : new String[] {"2026-12-15 18:00:00", "2026-12-16 12:00:00"}) {
            any |= gmt.parse(time).getTime() >= begin && gmt.parse(time).getTime() <= end;
        }
        // Copied into a variable that is never reassigned, because the lambda below cannot capture
        // the reassigned `any`.
        boolean played = any;
        // A window that holds seed points must play one. One that holds none must disable the FAB.
        waitFor(() -> played ? map(main).getMarkers().size() == 1 : !main.findViewById(R.id.home_fab).isClickable());
    }

    /** Status screen, playback button, the two pickers turned to the GMT times, then the FAB. */
    private MainActivity openRange(String begin, String end) throws Exception {
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        MainActivity main = signIn("demo", "demo123");
        openAsset(main, 0);
        main.findViewById(R.id.asset_playback).performClick();
        waitFor(() -> main.findViewById(R.id.fragment_date_picker_end_date) != null);
        pick(main.findViewById(R.id.fragment_date_picker_begin_date), begin);
        pick(main.findViewById(R.id.fragment_date_picker_end_date), end);
        tap(main.findViewById(R.id.home_fab));
        waitFor(() -> main.findViewById(R.id.mapview) != null);
        return main;
    }

    /**
     * The GMT text is parsed to an instant and then split into fields in the default zone, so the
     * wheels get local values.
     */
    private void pick(View picker, String time) throws Exception {
        Calendar local = Calendar.getInstance();
        local.setTime(gmt.parse(time));
        // Each pair is a wheel's view id and the Calendar field it takes. The MONTH value is
        // zero-based, as Calendar gives it.
        int[][] wheels = {{R.id.mount_spinner, Calendar.MONTH}, {R.id.year_spinner, Calendar.YEAR},
                {R.id.day_spinner, Calendar.DAY_OF_MONTH}, {R.id.hour_spinner, Calendar.HOUR_OF_DAY},
                {R.id.minute_spinner, Calendar.MINUTE}};
        for (int[] wheel : wheels) {
            NumberPicker spinner = (NumberPicker) picker.findViewById(wheel[0]);
            // The old value is kept for the listener call below.
            int old = spinner.getValue();
            spinner.setValue(local.get(wheel[1]));
            // NumberPicker.setValue does not notify its listener, so the change is reported by
            // hand, as a scroll would report it.
            shadowOf(spinner).getOnValueChangeListener().onValueChange(spinner, old, local.get(wheel[1]));
        }
    }

    /** A finger's tap, which a view that is not clickable ignores. */
    private static void tap(View view) {
        // Down and up share one timestamp, so the gesture is a tap and not a long press.
        long at = SystemClock.uptimeMillis();
        // The point (1,1) lies inside the view's bounds.
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_UP, 1, 1, 0));
        // On ACTION_UP a clickable view posts its click. Running the tasks that are due now
        // delivers that click.
        idle(0);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs every task that falls due in that time,
        // such as playback steps and polls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static GoogleMap map(MainActivity main) {
        return ((MapView) main.findViewById(R.id.mapview)).getMap();
    }

    private static void assertAt(MainActivity main, double lat, double lng, String shown) {
        // Only the first marker is checked, so callers wait until there is exactly one.
        assertEquals(new LatLng(lat, lng), map(main).getMarkers().get(0).getPosition());
        // The added "\n" stops "42 km/h" from matching the start of a longer line.
        assertTrue(text(main), text(main).contains(shown + "\n"));
    }

    /** The query of the latest history request, decoded. */
    private Map<String, String> historyQuery() throws Exception {
        // Paths are read in request order, so a later GetHisPosArray request overwrites the
        // earlier keys. The latest values win.
        Map<String, String> query = new HashMap<>();
        for (String path : api.requestedPaths()) {
            if (path.contains("GetHisPosArray")) {
                // Everything after the '?' is split into key=value pairs.
                for (String pair : path.substring(path.indexOf('?') + 1).split("&")) {
                    // The value after the first '=' is form-decoded: "2026-12-16+08%3A30%3A00"
                    // becomes "2026-12-16 08:30:00".
                    query.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
                }
            }
        }
        return query;
    }
}
