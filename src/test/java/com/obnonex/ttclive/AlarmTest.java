/*
 * Checks the alarm settings screen of a paid account against the test server. The first test
 * switches off two alarms and saves, then expects the stored mask and a return to the list. It
 * then checks the master switch and that a later start shows the saved choice. The second test
 * makes saves fail and expects the screen unlocked again, then leaves the screen while a save is
 * still in flight. toggles renders the eleven image toggles as a string of 1s and 0s, in row order
 * one to eleven.
 */
package com.obnonex.ttclive;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.obnonex.ttclive.CustomViews.MyImageView;
import com.obnonex.ttclive.Fragments.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.concurrent.Callable;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AlarmTest extends AppTestCase {
    /**
     * Ordered as rows one to eleven, so index 3 of the toggles string is row four and index 4 is
     * row five.
     */
    private static final int[] TOGGLES = {R.id.alarm_imageview_one, R.id.alarm_imageview_two, R.id.alarm_imageview_three,
            R.id.alarm_imageview_four, R.id.alarm_imageview_five, R.id.alarm_imageview_six, R.id.alarm_imageview_seven,
            R.id.alarm_imageview_eight, R.id.alarm_imageview_nine, R.id.alarm_imageview_ten, R.id.alarm_imageview_eleven};

    @Test
    public void savesTheAlarmsSwitchedOffAndShowsThemAgain() {
        // The alarm item is expected in the drawer once demo is marked paid.
        api.setPaid("demo", true);
        final MainActivity main = signIn("demo", "demo123");
        NavigationView drawer = (NavigationView) main.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().findItem(R.id.alarm).isVisible());

        openAlarms(main);
        // Every alarm starts switched on.
        assertEquals("11111111111", toggles(main));
        tap(main, R.id.alarm_row_five);  // OverSpeed
        tap(main, R.id.alarm_row_four);  // GeoFenceOut
        tap(main, R.id.alarm_save_settings);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The save counts as done when the server holds 48 for demo and the alarm screen
                // has left the view tree; in the second test, row five alone gives 32.
                return api.alarmMask("demo") == 48 && main.findViewById(R.id.alarm_main_view) == null;
            }
        });
        assertTrue(text(main), text(main).contains("Blue Van"));

        openAlarms(main);
        // Reopening reads back the saved state: positions four and five are 0.
        assertEquals("11100111111", toggles(main));
        // From a mixed state the master switch turns every toggle on; a second tap turns every one
        // off.
        tap(main, R.id.alarm_switch);
        assertEquals("11111111111", toggles(main));
        tap(main, R.id.alarm_switch);
        assertEquals("00000000000", toggles(main));

        // A new start signs in again and takes the saved mask from the server.
        final Host second = new Host();
        second.launch(LaunchActivity.class);
        MainActivity again = (MainActivity) second.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Excludes the first MainActivity, so the wait ends only on the one this new start
                // created, once its list has loaded.
                return second.top() instanceof MainActivity && second.top() != main && text(second.top()).contains("km/h");
            }
        });
        openAlarms(again);
        // The all-off state set with the master switch was never saved, so the new start shows the
        // saved mask, not all zeros.
        assertEquals("11100111111", toggles(again));
    }

    @Test
    public void aSaveTheServerRefusesOrNeverGetsGivesTheScreenBackAndLeavingEarlyIsSafe() {
        api.setPaid("demo", true);
        final MainActivity main = signIn("demo", "demo123");
        openAlarms(main);
        for (int status : new int[] {500, 0}) {  // an error answer, then a dropped connection
            // The next save is answered with this status; the loop runs the same checks for both.
            api.fail("AlertNoticeConfig", status);
            ShadowToast.reset();
            tap(main, R.id.alarm_save_settings);
            waitFor(() -> "Something went wrong".equals(ShadowToast.getTextOfLatestToast()));
            // After each failure the overlay and progress bar are hidden, and the rows and master
            // switch can be tapped again.
            assertFalse(main.findViewById(R.id.alarm_overlay).isShown());
            assertFalse(main.findViewById(R.id.alarm_save_progressbar).isShown());
            assertTrue(main.findViewById(R.id.alarm_row_five).isClickable());
            assertTrue(main.findViewById(R.id.alarm_switch).isClickable());
        }

        // Back before the answer: the answer finds the list and leaves it.
        api.fail(null, 0);
        tap(main, R.id.alarm_row_five);
        // Clicked without idling the looper, so back is pressed before the save's answer is
        // handled.
        main.findViewById(R.id.alarm_save_settings).performClick();
        main.onBackPressed();
        // Runs the back-stack pop now, so the alarm fragment is gone before the answer arrives.
        main.getFragmentManager().executePendingTransactions();
        waitFor(() -> api.alarmMask("demo") == 32);
        // A further second of looper time lets any late work from the answer run before the screen
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertTrue(text(main), text(main).contains("Blue Van"));
    }

    private void openAlarms(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.alarm, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toggles(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (int id : TOGGLES) {
            out.append(((MyImageView) activity.findViewById(id)).isChecked() ? '1' : '0');
        }
        return out.toString();
    }
}
