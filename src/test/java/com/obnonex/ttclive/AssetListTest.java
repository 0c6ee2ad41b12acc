/*
 * Drives demo's home asset list: a tap opening an asset, the toolbar search narrowing the list
 * with a tap on the narrowed result, and a pull-to-refresh. The refresh must pick up a position
 * moved on the server and a newly given asset. Each test signs in first, then waits on the
 * adapter's count or on the screen text rather than on timing.
 */
package com.obnonex.ttclive;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.obnonex.ttclive.Tools.AppDelegate;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AssetListTest extends AppTestCase {

    private ListView list(MainActivity main) {
        return (ListView) main.findViewById(R.id.home_asset_list);
    }

    @Test
    public void tapOpensTheAssetsStatus() {
        final MainActivity main = signIn("demo", "demo123");
        ListView list = list(main);
        // demo owns three assets on the server.
        assertEquals(3, list.getAdapter().getCount());
        openAsset(main, 1);
        assertTrue(text(main).contains("Red Bike"));
        // Row 1 is the asset with id 10002, which becomes the current GPS info once opened.
        assertEquals("10002", AppDelegate.getInstance().getCurrentGPSInfo().id);
    }

    @Test
    public void searchFiltersByNameAndATapOpensTheFilteredAsset() {
        final MainActivity main = signIn("demo", "demo123");
        main.findViewById(R.id.toolbar_right_button).performClick();
        final EditText search = (EditText) main.findViewById(R.id.toolbar_search);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The lowercase query still finds Sea Star, and only it, so the adapter drops to one row.
        search.setText("star");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list(main).getAdapter().getCount() == 1;
            }
        });
        String screen = text(main);
        assertTrue(screen, screen.contains("Sea Star") && !screen.contains("Blue Van"));

        openAsset(main, 0);
        // Row 0 of the filtered list is 10003, so row positions follow the filtered list, not the
        // full one.
        assertEquals("10003", AppDelegate.getInstance().getCurrentGPSInfo().id);
        // Opening an asset hides the search field.
        assertFalse(search.getVisibility() == View.VISIBLE);

        main.onBackPressed();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // list(main) is null until the home screen is back in the view tree; back also
                // restores all three rows.
                return list(main) != null && list(main).getAdapter().getCount() == 3;
            }
        });
    }

    @Test
    public void pullingTheListDownShowsTheNewPositionAndANewAsset() throws Exception {
        final MainActivity main = signIn("demo", "demo123");
        api.movePosition("10001", "52.52", "13.40", "77", "2026-12-16T11:30:00");
        api.giveAsset("20001", "demo");
        View swipe = main.findViewById(R.id.home_swipe_refresh);
        long now = SystemClock.uptimeMillis();
        // Down at y 50, then twenty moves in 30-pixel steps from 60 to 650 and up at 650: a
        // 600-pixel drag, enough to start the refresh asserted below.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 60; y <= 650; y += 30) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 650, 0));
        // The pull puts the spinner up; the widget tells its listener when the spinner's
        // animation ends, which Robolectric doesn't draw, so the test hands that on.
        assertTrue(((SwipeRefreshLayout) swipe).isRefreshing());
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // 77 km/h is the moved asset's new speed; Grey Truck at 64 km/h is the asset just
                // given to demo, so both server changes came through.
                return text(main).contains("77 km/h") && text(main).contains("Grey Truck") && text(main).contains("64 km/h");
            }
        });
        // The spinner is stopped once the new data is shown.
        assertFalse(((SwipeRefreshLayout) swipe).isRefreshing());
    }
}
