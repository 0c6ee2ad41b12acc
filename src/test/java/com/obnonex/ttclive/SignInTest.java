/*
 * These tests cover the sign-in flows. The first launch leads to the login screen, and signIn
 * reaches the asset list. A second host then starts with saved credentials and goes straight to
 * the list. The password must never show up in a request URL. An empty field or a wrong password
 * keeps the login screen. Forgot password shows the server's reply as a toast.
 */
package com.obnonex.ttclive;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import standin.Host;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTestCase {

    @Test
    public void signsInFromTheLauncherAndAgainWithSavedCredentials() {
        // With no saved credentials, the launcher opens the login screen.
        assertTrue(host.launch(LaunchActivity.class) instanceof LoginActivity);
        MainActivity main = signIn("demo", "demo123");
        String screen = text(main);
        // All three assets and the first one's speed must be listed.
        assertTrue(screen, screen.contains("Blue Van") && screen.contains("Red Bike") && screen.contains("Sea Star"));
        assertTrue(screen, screen.contains("42 km/h"));

        // A second start signs in with the saved credentials, without the login screen.
        final Host second = new Host();
        second.launch(LaunchActivity.class);
        second.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checked on every poll, so the login screen appearing even once fails the test.
                assertFalse(second.top() instanceof LoginActivity);
                return second.top() instanceof MainActivity && text(second.top()).contains("Sea Star");
            }
        });
        // The password goes in the body of a POST, never in a URL.
        assertFalse(api.requestedPaths().toString(), api.requestedPaths().toString().contains("demo123"));
    }

    @Test
    public void wrongPasswordAndEmptyFieldStayOnTheLoginScreen() {
        host.launch(LaunchActivity.class);
        // An empty password is rejected locally with a toast.
        typeAndSignIn("demo", "");
        assertEquals("Enter your user name and password", ShadowToast.getTextOfLatestToast());
        // No request may be sent for it.
        assertTrue(api.requestedPaths().isEmpty());

        typeAndSignIn("demo", "wrong");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // After the wrong password, the login screen stays.
        assertTrue(host.top() instanceof LoginActivity);
        // The button must be enabled again for another try.
        assertTrue(host.top().findViewById(R.id.login_button).isEnabled());
    }

    @Test
    public void forgotPasswordShowsTheServersAnswer() {
        host.launch(LaunchActivity.class).findViewById(R.id.login_forgot_password).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's custom frame holds the email field as its first child.
        ViewGroup custom = (ViewGroup) dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("DEMO@tracker.example");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "A link to reset the password was sent to DEMO@tracker.example".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }
}
