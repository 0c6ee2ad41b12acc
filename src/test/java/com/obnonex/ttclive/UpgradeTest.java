/*
 * This test covers the upgrade to pro. Leaving the payment page triggers a version check, on top
 * of the one made at sign-in. While the user is unpaid, nothing changes, even after a new launch.
 * Once the server marks the user paid, leaving the page shows a dialog. Its OK leads to the login
 * screen, and signing in again shows the pro menu. leavePaymentPage checks that the page URL holds
 * the user's code, and assertProMenu checks which menu items are visible.
 */
package com.obnonex.ttclive;

import android.app.Dialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends AppTestCase {

    @Test
    public void leavingThePaymentPageChecksTheVersion() {
        MainActivity main = signIn("demo", "demo123");
        // Before payment, the pro menu is hidden.
        assertProMenu(main, false);
        leavePaymentPage(main);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Splitting on "/Version?" gives three parts for two requests, one at sign-in and
                // one after leaving. A third request would not match.
                return api.requestedPaths().toString().split("/Version\\?").length == 3;  // sign-in, then back
            }
        });

        // Still unpaid, after a new sign-in too.
        host = new Host();
        host.launch(LaunchActivity.class);
        // Launching again signs in with the saved credentials.
        final MainActivity again = (MainActivity) host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof MainActivity && text(host.top()).contains("km/h");
            }
        });
        // No dialog has appeared in this test so far.
        assertNull(ShadowDialog.getLatestDialog());
        assertProMenu(again, false);

        // The server now reports the user as paid.
        api.setPaid("demo", true);
        leavePaymentPage(again);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null;
            }
        });
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // OK on the dialog leads to the login screen.
        dialog.findViewById(R.id.dialogButtonOK).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof LoginActivity && !dialog.isShowing();
            }
        });
        typeAndSignIn("demo", "demo123");
        MainActivity pro = (MainActivity) host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A MainActivity other than `again` proves a fresh sign-in.
                return host.top() instanceof MainActivity && host.top() != again && text(host.top()).contains("km/h");
            }
        });
        // After the new sign-in, the pro menu shows.
        assertProMenu(pro, true);
    }

    /** Opens Update to Pro, checks that the page holds the user's code, and goes back. */
    private static void leavePaymentPage(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.updateToPro, 0);
        // Runs the pending main-looper tasks so the page's fragment is on screen.
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = (WebView) main.findViewById(R.id.webview);
        // The loaded URL must hold the user's code.
        assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().contains("c0de-demo"));
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back returns to the asset list.
        assertTrue(text(main), text(main).contains("Blue Van"));
    }

    private static void assertProMenu(MainActivity main, boolean pro) {
        Menu menu = ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        // The alarm item is visible only for pro users.
        assertEquals(pro, menu.findItem(R.id.alarm).isVisible());
        // Update to Pro is visible only for users who are not pro.
        assertEquals(!pro, menu.findItem(R.id.updateToPro).isVisible());
    }
}
