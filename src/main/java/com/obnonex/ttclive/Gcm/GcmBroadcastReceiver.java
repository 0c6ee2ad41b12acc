package com.obnonex.ttclive.Gcm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

/**
 * Receiver for Gcm token. Starts the RegistrationIntentService with wakeful intent, and
 * sets the result code to Activity Result: OK;
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    private static final String TAG = "GcmBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e(TAG, "WAKEFULBROADCAST_receiver");
        final ComponentName comp = new ComponentName(context.getPackageName(), RegistrationIntentService.class.getName());

        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, (intent.setComponent(comp)));
        try {
            setResultCode(Activity.RESULT_OK);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }
}
