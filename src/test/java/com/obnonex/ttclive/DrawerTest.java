/*
 * Checks the drawer's rating row and log-out dialog across two users. Three stars open a mail
 * chooser and four a market chooser, and the stars stay filled to the chosen count. Log-out asks
 * through a dialog, and OK clears the token and returns to sign-in. The rating is expected to
 * follow the user: a second user still sees the row, demo does not, and demo's stars are kept.
 * assertStars compares each star's drawable resource.
 */
package com.obnonex.ttclive;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.ImageView;

import com.obnonex.ttclive.Tools.AppDelegate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestCase {
    private static final int[] STARS = {R.id.rate_app_star_first, R.id.rate_app_star_second,
            R.id.rate_app_star_third, R.id.rate_app_star_fourth, R.id.rate_app_star_fifth};

    @Test
    public void ratingIsKeptPerUserAndLogOutAsksFirst() {
        MainActivity main = signIn("demo", "demo123");
        assertEquals(View.VISIBLE, main.findViewById(R.id.rate_ll).getVisibility());
        main.findViewById(R.id.rate_app_star_third).performClick();
        // The started activity is a chooser wrapping a send intent addressed to the support
        // mailbox.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"support@tracker.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertStars(main, 3);
        main.findViewById(R.id.rate_app_star_fourth).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, market.getAction());
        // The wrapped intent's data uses the market scheme.
        assertEquals("market", ((Intent) market.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getScheme());
        assertStars(main, 4);

        // Log out, Cancel: stays on the list, signed in.
        logOut(main, R.id.dialogButtonCancel);
        // After Cancel, settle is expected to leave the same MainActivity on top, with the saved
        // login unchanged.
        assertSame(main, host.settle());
        assertTrue(text(main).contains("Blue Van"));
        assertEquals("demo", AppDelegate.getSharedPreferences().getString("login", ""));

        // Log out, OK: the sign-in screen, the token gone, and a new start asks again.
        logOut(main, R.id.dialogButtonOK);
        assertTrue(host.settle() instanceof LoginActivity);
        assertEquals("", AppDelegate.getSharedPreferences().getString("major_token", ""));
        // A separate Host started afresh also lands on sign-in, since no token is left.
        assertTrue(new Host().launch(LaunchActivity.class) instanceof LoginActivity);

        // The rating is the user's: another user is asked, demo is not asked again.
        typeAndSignIn("fleet", "fleet456");
        // Waits only for MainActivity to come up, not for the list's text.
        main = (MainActivity) host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof MainActivity;
            }
        });
        assertEquals(View.VISIBLE, main.findViewById(R.id.rate_ll).getVisibility());
        logOut(main, R.id.dialogButtonOK);
        host.settle();
        main = signIn("demo", "demo123");
        // demo has rated already, so the row is hidden, and the four stars chosen before are still
        // shown.
        assertEquals(View.GONE, main.findViewById(R.id.rate_ll).getVisibility());
        assertStars(main, 4);
    }

    private void logOut(MainActivity main, int button) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.logout, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        // Either button closes the dialog.
        assertFalse(dialog.isShowing());
    }

    private static void assertStars(MainActivity main, int rate) {
        for (int i = 0; i < STARS.length; i++) {
            int shown = shadowOf(((ImageView) main.findViewById(STARS[i])).getDrawable()).getCreatedFromResId();
            // For rate 4, stars one to four must show the selected drawable and star five the
            // plain one.
            assertEquals("star " + (i + 1), i < rate ? R.drawable.reate_app_select_star : R.drawable.reate_app_star, shown);
        }
    }
}
