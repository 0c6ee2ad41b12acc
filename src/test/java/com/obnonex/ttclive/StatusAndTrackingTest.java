/*
 * These tests cover the asset status screen and the tracking map. The status screen shows server
 * times in the device zone, polls and updates its readings, and opens the playback, tracking and
 * edit screens. Tracking keeps the camera on the asset until the map is tapped, and the FAB
 * re-centres it. Both screens keep their last values when the fix is lost or the asset vanishes.
 * With no current asset, going back restarts MainActivity. The default time zone is changed by one
 * test and put back after each test.
 */
package com.obnonex.ttclive;

import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.obnonex.ttclive.Tools.AppDelegate;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StatusAndTrackingTest extends AppTestCase {
    /**
     * Saved when the test object is built, so restoreZone can put it back after any test that
     * changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void statusShowsTheAssetPollsEvery30sAndItsButtonsOpenTheScreens() {
        // Server times are GMT; the device shows them in its own zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        MainActivity main = openAsset(signIn("demo", "demo123"), 0);
        assertShows(main, "Blue Van", "16/12/2026 11:00", "42 km/h", "12345 km", "ACC on", "12.6 V");

        // The tips overlay shows on the first visit; OK hides it, and it stays hidden later.
        assertTrue(main.findViewById(R.id.background).isShown());
        main.findViewById(R.id.help_ok_button).performClick();
        assertFalse(main.findViewById(R.id.background).isShown());
        // OK stores false, so the overlay stays hidden on later visits.
        assertFalse(AppDelegate.getSharedPreferences().getBoolean("showTipsAsset", true));

        api.movePosition("10001", "52.53", "13.41", "77", "2026-12-16T12:30:00");
        // Thirty seconds of looper time lets the status poll fetch the moved position.
        idle(30);
        waitFor(() -> text(main).contains("77 km/h\n"));
        assertShows(main, "16/12/2026 13:30");

        // Status "0" shows ACC off; alt "0" hides the battery row.
        main.onBackPressed();
        waitFor(() -> shown(main, R.id.home_asset_list));
        // Index 1 is the second asset.
        openAsset(main, 1);
        assertShows(main, "Red Bike", "ACC off", "3021 km");
        assertFalse(main.findViewById(R.id.asset_battery_ll).isShown());
        // OK was pressed once, so the overlay stays hidden for this asset too.
        assertFalse(main.findViewById(R.id.background).isShown());

        // Each pair is a button and a view that only its screen holds.
        int[][] buttons = {{R.id.asset_playback, R.id.fragment_date_picker_begin_date},
                {R.id.asset_track, R.id.mapview}, {R.id.asset_edit, R.id.edit_name_field}};
        for (int[] button : buttons) {
            main.findViewById(button[0]).performClick();
            // Each loop pass has its own `button`, so the lambda can capture it.
            waitFor(() -> shown(main, button[1]));
            main.onBackPressed();
            // Back must return to the status screen each time.
            waitFor(() -> shown(main, R.id.asset_tv_speed_info));
        }
    }

    @Test
    public void trackingFollowsTheAssetUntilAMapTapAndTheFabRecentres() {
        MainActivity main = openAsset(signIn("demo", "demo123"), 0);
        main.findViewById(R.id.asset_track).performClick();
        waitFor(() -> shown(main, R.id.mapview));
        MapView mapView = (MapView) main.findViewById(R.id.mapview);
        GoogleMap map = mapView.getMap();
        assertEquals(new LatLng(52.520008, 13.404954), map.getMarkers().get(0).getPosition());
        // On opening, the camera is centred on the marker.
        assertEquals(new LatLng(52.520008, 13.404954), map.getCameraPosition().target);

        api.movePosition("10001", "52.6", "13.5", "60", "2026-12-16T10:15:00");
        // Fifteen seconds of looper time lets the tracking poll see the move.
        idle(15);
        waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().equals(new LatLng(52.6, 13.5)));
        // While following, the camera moves with the marker.
        assertEquals(new LatLng(52.6, 13.5), map.getCameraPosition().target);
        assertShows(main, "60 km/h");

        // A tap stops following: the marker moves on, the camera stays.
        mapView.performClick();
        waitFor(() -> text(main).contains(main.getString(R.string.stop_traking)));
        // Null speed and time change only the position.
        api.movePosition("10001", "52.7", "13.6", null, null);
        idle(15);
        waitFor(() -> map.getMarkers().size() == 1 && map.getMarkers().get(0).getPosition().equals(new LatLng(52.7, 13.6)));
        // The camera stays where following left it.
        assertEquals(new LatLng(52.6, 13.5), map.getCameraPosition().target);

        main.findViewById(R.id.home_fab).performClick();
        // Checked without waiting, so the FAB re-centres at once.
        assertEquals(new LatLng(52.7, 13.6), map.getCameraPosition().target);
        waitFor(() -> text(main).contains(main.getString(R.string.start_traking)));
    }

    @Test
    public void statusAndTrackingGoOnWhenTheAssetLosesItsFixOrIsGone() {
        MainActivity main = openAsset(signIn("demo", "demo123"), 0);
        // No fix: lat and lng come as JSON null; the rest still shows.
        api.loseFix("10001");
        api.movePosition("10001", null, null, "55", null);
        idle(30);
        waitFor(() -> text(main).contains("55 km/h\n"));
        main.findViewById(R.id.asset_track).performClick();
        waitFor(() -> shown(main, R.id.mapview));
        // The FAB is pressed with no position, and the screen must go on.
        main.findViewById(R.id.home_fab).performClick();
        idle(15);

        // Gone: the polls answer an empty list, and both screens keep what they show.
        api.removeAsset("10001");
        idle(15);
        assertShows(main, "55 km/h");
        main.onBackPressed();
        waitFor(() -> shown(main, R.id.asset_tv_speed_info));
        // Counted so the wait below sees a new poll made after the asset was removed.
        int requests = api.requestedPaths().size();
        idle(30);
        waitFor(() -> api.requestedPaths().size() > requests);
        long answered = System.currentTimeMillis() + 1000;  // the answer is handled within this second
        waitFor(() -> System.currentTimeMillis() > answered);
        // The last shown values remain.
        assertShows(main, "Blue Van", "55 km/h");
    }

    @Test
    public void theStatusScreenWithNoCurrentAssetStartsTheAppAgain() {
        MainActivity main = openAsset(signIn("demo", "demo123"), 0);
        main.findViewById(R.id.asset_track).performClick();
        waitFor(() -> shown(main, R.id.mapview));
        // With no current GPS info, going back has no asset to show.
        AppDelegate.getInstance().setCurrentGPSInfo(null);  // as after the process was restored
        main.onBackPressed();
        // A new MainActivity comes up and shows the list again.
        waitFor(() -> host.top() instanceof MainActivity && host.top() != main && text(host.top()).contains("Sea Star"));
        // The old activity is finished.
        assertTrue(main.isFinishing());
    }

    private static boolean shown(MainActivity main, int id) {
        View view = main.findViewById(id);
        // isShown is false for a missing view and for one hidden by any ancestor.
        return view != null && view.isShown();
    }

    private static void assertShows(MainActivity main, String... lines) {
        for (String line : lines) {
            // The trailing newline matches whole lines. The failure message prints the screen
            // text.
            assertTrue(line + " in\n" + text(main), text(main).contains(line + "\n"));
        }
    }

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
