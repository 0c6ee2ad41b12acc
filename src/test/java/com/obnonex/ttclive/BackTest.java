/*
 * Walks the back button through the tracking, asset status and list screens. It then checks that
 * back closes an open drawer without the exit warning, and that on the list the app leaves only on
 * a second press within the window. showing builds wait conditions on the fragment in the
 * container, and slide steps the drawer animation by hand.
 */
package com.obnonex.ttclive;

import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import com.obnonex.ttclive.Fragments.AssetItemDescription;
import com.obnonex.ttclive.Fragments.HomeFragment;
import com.obnonex.ttclive.Fragments.TrackingFragment;

import org.junit.Test;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackTest extends AppTestCase {

    @Test
    public void backWalksTheScreensClosesTheDrawerAndLeavesOnDoubleBack() {
        final MainActivity main = signIn("demo", "demo123");
        openAsset(main, 0);
        // The track button on the status screen opens the tracking screen.
        main.findViewById(R.id.asset_track).performClick();
        waitFor(showing(main, TrackingFragment.class));
        main.onBackPressed();
        waitFor(showing(main, AssetItemDescription.class));
        main.onBackPressed();
        waitFor(showing(main, HomeFragment.class));

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
        main.findViewById(R.id.toolbar_left_button).performClick();
        slide(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        slide(drawer);
        // Back with the drawer open only closes it; the exit warning is not shown.
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertFalse(text(main).contains("Press back again to exit"));

        // On the list a first back only warns; after 2 s it warns again; a second back within 2 s leaves.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(main).contains("Press back again to exit"));
        assertFalse(main.isFinishing());
        // Three seconds passes the two-second window, so the next back warns again instead of
        // leaving.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after a warning is inside the window, so this back finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** The host draws no frames: run the drawer's slide frame by frame as drawing would. */
    private static void slide(DrawerLayout drawer) {
        // Sixty 16 ms steps give about 960 ms of animation; computeScroll advances the drawer's
        // position at each step.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    private static Callable<Boolean> showing(final MainActivity main, final Class<?> screen) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(main.getFragmentManager().findFragmentById(R.id.container));
            }
        };
    }
}
