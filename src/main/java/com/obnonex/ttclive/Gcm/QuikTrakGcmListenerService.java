/*
 * Turns each incoming push message into a system notification whose tap opens MainActivity with
 * the vehicle's details. onMessageReceived parses the JSON held in the bundle's "extra" entry and
 * rebuilds the event time as a Calendar. It maps the numeric type to a display name through
 * PushNotifications and packs the vehicle fields into an Intent, which it wraps in a PendingIntent
 * for sendNotification. The static id counter is shared by the PendingIntent request code and the
 * notification id, so each message gets its own notification and keeps its own extras.
 */
package com.obnonex.ttclive.Gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.obnonex.ttclive.MainActivity;
import com.obnonex.ttclive.R;
import com.obnonex.ttclive.Tools.PushNotifications;

import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuikTrakGcmListenerService extends GcmListenerService {
    private static final String TAG = "QuikTrakGcmListener";

    private NotificationManager mNotificationManager;
    /**
     * Shared by all instances and incremented before each use, so the first message posts with id
     * 2, the next with 3, and so on.
     */
    private static int id = 1;

    /**
     * Extra keys placed on the MainActivity intent; the receiving side must read them with these
     * same strings.
     */
    private static final String PUSH_IMEI = "push_imei";
    private static final String PUSH_TIME = "push_time";
    private static final String PUSH_LAT = "push_lat";
    private static final String PUSH_LNG = "push_lng";
    private static final String PUSH_CAR_NAME = "push_car_name";
    private static final String IS_FROM_PUSH_LIST = "is_from_push_list";
    private static final String ACC_ON = "acc_on";

    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * Get push data, and parsed in intent etc.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Log.e("ERRR___messs", data.toString());
        try {
            // The "extra" value must be a JSON object string; a missing key or a non-numeric type,
            // lat or lng throws JSONException, which is caught at the end, and then no
            // notification is posted.
            JSONObject extra = new JSONObject(data.get("extra").toString());

            long pushType = extra.getLong("type");
            String name = extra.getString("name");
            String timeString = extra.getString("time");
            String imei = extra.getString("imei");
            double lng = extra.getDouble("lng");
            double lat = extra.getDouble("lat");
            // "title" is read for every type, so every payload must carry it, even though only
            // geofence messages show it.
            String geofenceName = extra.getString("title");

            // Expects a time such as YYYY-MM-DDThh:mm:ss; for example "12:05:30" splits into hour
            // 12, minute 5 and second 30, so the seconds must be a plain integer.
            String[] dateAndTime = timeString.split("T");
            String[] date = dateAndTime[0].split("-");
            String[] timeCar = dateAndTime[1].split(":");


            Calendar calendar = Calendar.getInstance();
            // Calendar months are zero-based, so "03" becomes 2 (March). The fields are read in
            // the device's default time zone, and the millisecond field keeps whatever it held at
            // getInstance.
            calendar.set(Integer.valueOf(date[0]), Integer.valueOf(date[1]) - 1, Integer.valueOf(date[2]), Integer.valueOf(timeCar[0]), Integer.valueOf(timeCar[1]), Integer.valueOf(timeCar[2]));
            Log.e(TAG, "calendar " + calendar.getTime().toString());
            // Shown as the notification text when no PushNotifications value matches the type.
            String alarm = "No any pushes!";

            // Linear search in declaration order; the first value whose push value equals the type
            // wins.
            for (PushNotifications p : PushNotifications.values()) {
                if (p.getPushValue() == pushType) {
                    alarm = p.getPushName();
                    break;
                }
            }

            Intent sIntent = new Intent(this, MainActivity.class);
            // ACC_ON is true only for the AccOn type and false for every other type, so the flag
            // is always present on the intent.
            if (PushNotifications.AccOn.getPushValue() == pushType) {
                Log.e(TAG, "AccOn - good");
                sIntent.putExtra(ACC_ON, true);
            } else {
                sIntent.putExtra(ACC_ON, false);
            }


            boolean isGeofence = false;
            // Both geofence directions append the geofence title to the message below.
            if (PushNotifications.GeoFenceIn.getPushValue() == pushType || PushNotifications.GeoFenceOut.getPushValue() == pushType) {
                isGeofence = true;
            }


            Log.e(TAG, "isForeground " + String.valueOf(isForeground(this.getApplicationContext())));


            // With SINGLE_TOP, an already-top MainActivity receives this intent through
            // onNewIntent instead of a second instance being stacked.
            sIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            Log.e(TAG, "SINGLE_TOP");

            sIntent.putExtra(PUSH_IMEI, imei);
            sIntent.putExtra(PUSH_CAR_NAME, name);
            // Sent as epoch milliseconds, the same value used for the notification's timestamp.
            sIntent.putExtra(PUSH_TIME, calendar.getTime().getTime());
            sIntent.putExtra(PUSH_LAT, lat);
            sIntent.putExtra(PUSH_LNG, lng);
            sIntent.putExtra(IS_FROM_PUSH_LIST, true);


            id++;
            // Flags 0 return an existing PendingIntent when the request code and intent match. The
            // fresh id keeps an earlier notification from reusing these extras.
            PendingIntent actionIntent = PendingIntent.getActivity(this, id, sIntent, 0);
            if (isGeofence) {
                // For example, an alarm name A and title T give the text "A - T".
                sendNotification(alarm + " - " + geofenceName, calendar.getTime().getTime(), name, actionIntent);
            } else {
                sendNotification(alarm, calendar.getTime().getTime(), name, actionIntent);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }


    /**
     * The car name is the title, and the message is both the collapsed text and the expanded big
     * text. setWhen shows the event time rather than the arrival time, and auto-cancel removes the
     * notification once tapped. It posts under the current static id, which onMessageReceived has
     * just advanced, so a later message does not replace an earlier one.
     */
    private void sendNotification(String msg, long time, String nameCar, PendingIntent actionIntent) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(nameCar)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                .bigText(msg))
                        .setContentText(msg)
                        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setWhen(time)
                        .setAutoCancel(true)
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setPriority(Notification.PRIORITY_MAX);

        mBuilder.setContentIntent(actionIntent);
        mNotificationManager.notify(id, mBuilder.build());
    }


    /**
     * Returns true only when a running process named exactly as the package has foreground
     * importance; a null process list returns false.
     */
    public boolean isForeground(Context context) {

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();

        if (appProcesses == null) return false;

        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }

        return false;
    }
}
