/*
 * These tests check what a received push does. push() starts the messaging service with a message
 * and returns the newest notification it posted. Sending that notification's contentIntent should
 * open the car's live map, checked by markerOn and assertTrackingAt. One test runs with the app
 * gone but credentials kept, and another with MainActivity running, where that same activity must
 * be reused. The third test checks token registration: a sent token is stored with a sent flag,
 * and a failed refresh clears the flag but keeps the token.
 */
package com.obnonex.ttclive;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.obnonex.ttclive.Fragments.HomeFragment;
import com.obnonex.ttclive.Gcm.QuikTrakGcmListenerService;
import com.obnonex.ttclive.Gcm.RegistrationIntentService;
import com.obnonex.ttclive.Tools.AppDelegate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestCase {

    @Test
    public void aPushOpensTheCarWhenTheAppIsNotRunning() throws Exception {
        signIn("demo", "demo123");
        // Clearing the current user leaves only the saved credentials for the intent to sign in
        // with.
        AppDelegate.getInstance().setCurrentUser(null);  // the app is gone, only its saved credentials stay
        // A new host has no running activity for the notification to return to.
        host = new Host();

        Notification notification = push("{\"type\":32768,\"name\":\"Blue Van\",\"time\":\"2026-12-16T10:30:00\","
                + "\"imei\":\"358899050010001\",\"lat\":52.53,\"lng\":13.41,\"title\":\"\"}");
        // The car name becomes the title. Type 32768 gives the text "AccOn".
        assertEquals("Blue Van", shadowOf(notification).getContentTitle());
        assertEquals("AccOn", shadowOf(notification).getContentText());
        notification.contentIntent.send();
        // This type needs the ACC icon. The time is shown as dd/MM/yyyy HH:mm.
        assertTrackingAt(markerOn(), 52.53, 13.41, R.drawable.mark_car_acc, "16/12/2026 10:30");
    }

    @Test
    public void aPushOpensTheCarWhileTheAppRuns() throws Exception {
        MainActivity main = signIn("demo", "demo123");

        // A push for a car that is not in the list leaves the list showing.
        push("{\"type\":8,\"name\":\"Old Car\",\"time\":\"2026-12-16T09:50:00\","
                + "\"imei\":\"358899050019999\",\"lat\":52.51,\"lng\":13.38,\"title\":\"Depot\"}").contentIntent.send();
        // Lets the intent's work finish before checking that the list is still shown.
        host.settle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);

        Notification notification = push("{\"type\":8,\"name\":\"Red Bike\",\"time\":\"2026-12-16T09:50:00\","
                + "\"imei\":\"358899050010002\",\"lat\":52.51,\"lng\":13.38,\"title\":\"Depot\"}");
        assertEquals("Red Bike", shadowOf(notification).getContentTitle());
        // Type 8 gives "GeoFenceIn", followed by the push's title.
        assertEquals("GeoFenceIn - Depot", shadowOf(notification).getContentText());
        notification.contentIntent.send();
        Marker marker = markerOn();
        // The running MainActivity is reused, not started a second time.
        assertTrue(host.top() == main);
        // Without the ACC type, the plain car icon is used.
        assertTrackingAt(marker, 52.51, 13.38, R.drawable.mark_car, "16/12/2026 09:50");
    }

    @Test
    public void aNewTokenIsSentAndKeptAndAFailedSendIsMarked() {
        Context app = RuntimeEnvironment.getApplication();
        final SharedPreferences prefs = AppDelegate.getSharedPreferences();
        // The server files the token under this ANDROID_ID, so it is looked up here as "device-7".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        // This broadcast is expected to start token registration.
        app.sendBroadcast(new Intent("com.google.android.gms.iid.InstanceID"));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                String sent = api.deviceToken("device-7");
                // The token the server got must equal the stored current token, and the sent flag
                // must be true.
                return sent != null && sent.equals(prefs.getString(RegistrationIntentService.PREF_GCM_SENT_TOKEN_CURRENT, null))
                        && prefs.getBoolean(RegistrationIntentService.PREF_GCM_SENT_TOKEN_TO_SERVER, false);
            }
        });

        // The next refresh can't reach the server: the sent token stays current, marked as not sent.
        String sent = api.deviceToken("device-7");
        // Makes the RefreshToken call fail.
        api.fail("RefreshToken", 0);
        app.sendBroadcast(new Intent("com.google.android.gms.iid.InstanceID"));
        // The default is true, so a missing flag cannot pass this wait.
        waitFor(() -> !prefs.getBoolean(RegistrationIntentService.PREF_GCM_SENT_TOKEN_TO_SERVER, true));
        // The token last sent stays stored, though it was not sent this time.
        assertEquals(sent, prefs.getString(RegistrationIntentService.PREF_GCM_SENT_TOKEN_CURRENT, null));
    }

    /** The messaging service gets the message; returns the notification it posted. */
    private static Notification push(String extra) {
        Intent message = new Intent();
        // GcmListenerService.onStartCommand takes "from" out and passes the other extras to
        // onMessageReceived.
        message.putExtra("from", "YOUR_GCM_SENDER_ID");
        message.putExtra("extra", extra);
        // Flags 0 and start id 1 run one delivery of the message.
        Robolectric.buildService(QuikTrakGcmListenerService.class, message).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(manager).getAllNotifications();
        // Throws if nothing was posted, because get(-1) is out of range.
        return all.get(all.size() - 1);
    }

    /** Waits for MainActivity's live map to show a marker; returns it. */
    private Marker markerOn() {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until MainActivity's map is present and has at least one marker.
                return host.top() instanceof MainActivity && host.top().findViewById(R.id.mapview) != null
                        && !((MapView) host.top().findViewById(R.id.mapview)).getMap().getMarkers().isEmpty();
            }
        });
        return ((MapView) host.top().findViewById(R.id.mapview)).getMap().getMarkers().get(0);
    }

    private void assertTrackingAt(Marker marker, double lat, double lng, int icon, String time) {
        // 1e-4 degrees of tolerance is about 11 m of latitude.
        assertEquals(lat, marker.getPosition().latitude, 1e-4);
        assertEquals(lng, marker.getPosition().longitude, 1e-4);
        // Checks the marker's icon by its drawable id.
        assertEquals(icon, marker.getIcon().getResourceId());
        String screen = text(host.top());
        assertTrue(screen, screen.contains(time));
    }
}
