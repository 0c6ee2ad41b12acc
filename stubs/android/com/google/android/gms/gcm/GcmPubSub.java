// Stand-in for Google Cloud Messaging topics, which no registry serves: it keeps the topics a
// token subscribed to on this device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences preferences;

    private GcmPubSub(Context context) {
        preferences = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    public void subscribe(String token, String topic, Bundle extras) {
        Set<String> topics = new HashSet<>(preferences.getStringSet("topics." + token, new HashSet<String>()));
        topics.add(topic);
        preferences.edit().putStringSet("topics." + token, topics).apply();
    }
}
