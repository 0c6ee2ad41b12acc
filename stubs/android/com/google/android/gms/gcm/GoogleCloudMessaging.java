// Stand-in for Google Cloud Messaging, which no registry serves: only the scope name the app uses.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
    public static final String INSTANCE_ID_SCOPE = "GCM";
}
