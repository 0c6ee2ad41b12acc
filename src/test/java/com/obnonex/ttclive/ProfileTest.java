/*
 * This test drives the profile screen through one signed-in session. It saves the name and email,
 * and checks both on the server and after reopening. It then tries a wrong current password, blank
 * new ones, and a real change. The last step is proven by signing in afresh, where the old
 * password fails and the new one works. The main field is set once by signIn, and openProfile,
 * changePassword, onList and field all read it. changePassword only returns once the list shows
 * again and the server holds the expected password.
 */
package com.obnonex.ttclive;

import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnonex.ttclive.Fragments.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {
    /**
     * Set at the start of the test, before any helper reads it.
     */
    private MainActivity main;

    @Test
    public void profileSaveThenWrongAndRightPasswordChange() {
        main = signIn("demo", "demo123");

        // The profile alone: saved, the message, back on the list; reopening shows the new values.
        openProfile();
        field(R.id.profile_name_field).setText("Alex");
        field(R.id.profile_email_field).setText("alex@tracker.example");
        // The FAB saves the profile.
        main.findViewById(R.id.home_fab).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Saving goes back to the list and shows the message.
                return onList() && text(main).contains("Profile saved");
            }
        });
        // The server's user record must hold the typed values.
        assertEquals("Alex", api.user("demo").get("firstName"));
        assertEquals("alex@tracker.example", api.user("demo").get("email"));
        // Reopening must read back what was saved.
        openProfile();
        assertEquals("Alex", field(R.id.profile_name_field).getText().toString());
        assertEquals("alex@tracker.example", field(R.id.profile_email_field).getText().toString());

        // A wrong current password: its snackbar on the profile screen, the password stays.
        final StringBuilder shown = new StringBuilder();
        ((ViewGroup) main.getFragmentManager().findFragmentById(R.id.container).getView())
                .setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        // Every child added while listening must contain snackbar_text, or the
                        // cast and getText fail.
                        shown.append(((TextView) child.findViewById(R.id.snackbar_text)).getText());
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
        // Even with a wrong password, changePassword waits for the list, so the save still returns
        // there.
        changePassword("wrong", "s3cret", "demo123");
        // Exact equality proves that one snackbar, and only this one, was shown.
        assertEquals("Current password is incorrect", shown.toString());
        assertEquals("demo123", api.password("demo"));
        // A wrong current password must send no ChangePassword request at all.
        assertFalse(api.requestedPaths().toString().contains("ChangePassword"));

        // The right one with both new fields left blank: no change is sent.
        openProfile();
        // The new fields are empty, so the stored password must stay "demo123".
        changePassword("demo123", "", "demo123");
        assertFalse(api.requestedPaths().toString().contains("ChangePassword"));

        // The right one, after the profile saves: only the new password signs in, and no URL holds it.
        openProfile();
        changePassword("demo123", "s3cret", "s3cret");
        // The new password must not appear in any request path.
        assertFalse(api.requestedPaths().toString().contains("s3cret"));
        // A fresh host stands for a new start, and later host.top() calls refer to it.
        host = new Host();
        host.launch(LoginActivity.class);
        typeAndSignIn("demo", "demo123");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The old password is refused with a toast, and the app stays on the login screen.
                return "Wrong user name or password".equals(ShadowToast.getTextOfLatestToast())
                        && host.top() instanceof LoginActivity;
            }
        });
        typeAndSignIn("demo", "s3cret");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // "Blue Van" in the list shows the new password reached the main screen.
                return host.top() instanceof MainActivity && text(host.top()).contains("Blue Van");
            }
        });
    }

    private void openProfile() {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.profile, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.profile_name_field) != null;
            }
        });
    }

    /** Types the passwords a while after the last message, presses the FAB, waits for the list
     * and the stored password. */
    private void changePassword(final String current, String typed, final String stored) {
        // Runs three seconds of main-looper tasks before typing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        field(R.id.profile_current_password_field).setText(current);
        field(R.id.profile_password_field).setText(typed);
        // The confirmation gets the same text as the new password.
        field(R.id.profile_confirm_password_field).setText(typed);
        main.findViewById(R.id.home_fab).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The stored value is the proof: "demo123" when nothing changed, the new value
                // after a change.
                return onList() && stored.equals(api.password("demo"));
            }
        });
    }

    private boolean onList() {
        // The list is on screen when the container holds a HomeFragment.
        return main.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment;
    }

    private TextView field(int id) {
        // Cast to TextView, which also covers the EditText fields.
        return (TextView) main.findViewById(id);
    }
}
