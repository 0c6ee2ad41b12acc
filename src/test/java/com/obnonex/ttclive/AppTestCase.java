package com.obnonex.ttclive;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obnonex.ttclive.Tools.AppDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.Host;
import standin.TrackingApi;

import static org.junit.Assert.assertTrue;

/**
 * Each test starts the stand-in web API afresh and drives the app through the host stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected TrackingApi api;
    protected Host host;

    @Before
    public void startApi() {
        api = TrackingApi.start();
        host = new Host();
    }

    @After
    public void stopApi() throws Exception {
        api.shutdown();
        // AppDelegate is created once per process; the next test's Application creates it again.
        Field instance = AppDelegate.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // So is the snackbar queue: a snackbar a test leaves showing would hold back the next test's.
        Field snackbars = Class.forName("android.support.design.widget.SnackbarManager").getDeclaredField("sSnackbarManager");
        snackbars.setAccessible(true);
        snackbars.set(null, null);
        // Every call the app made went through the TLS tunnel, where the request line holds no host.
        for (String path : api.requestedPaths()) {
            assertTrue(path, path.startsWith("/"));
        }
    }

    /** Launches the app and signs in through the login screen; returns MainActivity on the list. */
    protected MainActivity signIn(String login, String password) {
        host.launch(LaunchActivity.class);
        typeAndSignIn(login, password);
        return (MainActivity) host.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return host.top() instanceof MainActivity && text(host.top()).contains("km/h");
            }
        });
    }

    protected void typeAndSignIn(String login, String password) {
        Activity activity = host.top();
        ((TextView) activity.findViewById(R.id.login_name_field)).setText(login);
        ((TextView) activity.findViewById(R.id.login_password_field)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
    }

    /** Taps the asset list's row, as a user would, and waits for that asset's status screen. */
    protected MainActivity openAsset(final MainActivity main, int row) {
        ListView list = (ListView) main.findViewById(R.id.home_asset_list);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View name = main.findViewById(R.id.asset_name);
                return name != null && name.isShown();
            }
        });
        return main;
    }

    /** Runs the app until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) {
        host.waitFor(condition);
    }

    /** The text a user sees on the activity's screen, one shown text view a line. */
    protected static String text(Activity activity) {
        return Host.screenText(activity);
    }
}
