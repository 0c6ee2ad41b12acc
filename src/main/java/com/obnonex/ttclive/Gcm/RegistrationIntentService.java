/*
 * Obtains a GCM registration token on the IntentService worker thread and routes it according to
 * the EXTRAS_IS_FOR_LOGIN intent flag. For login it stores the token as current and broadcasts it
 * locally under FILTER_GCM_REGISTRATION_COMPLETED with the "deviceToken" extra. Otherwise it sends
 * the token to the push server through ServiceApi.refreshToken and stores it only after a
 * successful response. onSuccess and onFailure record the outcome as the boolean
 * PREF_GCM_SENT_TOKEN_TO_SERVER preference.
 */
package com.obnonex.ttclive.Gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.obnonex.ttclive.Interface.ServiceApi;
import com.obnonex.ttclive.Tools.AppDelegate;

import java.io.IOException;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * A Service that gets triggered from the Receiver.
 * get unique token from gcm service. send token to the push server;
 */
public class RegistrationIntentService extends IntentService {
    /**
     * Also names the worker thread, through super(TAG) in the constructor.
     */
    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};


    /**
     * Callers set this true to take the login broadcast path; when absent, the default false means
     * a server refresh.
     */
    public static final String EXTRAS_IS_FOR_LOGIN = "is_for_login";
    // intent for broadCast;
    public static final String FILTER_GCM_REGISTRATION_COMPLETED = "gcm_registration_completed";


    /**
     * _TO_SERVER holds the boolean outcome of the last attempt, and _CURRENT holds the last stored
     * token string.
     */
    public static final String PREF_GCM_SENT_TOKEN_TO_SERVER = "pref_gcm_sent_token_to_server";
    public static final String PREF_GCM_SENT_TOKEN_OLD = "pref_gcm_sent_token_old";
    public static final String PREF_GCM_SENT_TOKEN_CURRENT = "pref_gcm_sent_token_current";


    /**
     * The system instantiates the service through this no-argument constructor.
     */
    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * The sender id the token is requested for; pushes only reach tokens issued for this sender.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
    /**
     * ServiceApi paths begin with "/", so Retrofit resolves them against this host's root.
     */
    private static final String BASE_URL = "https://api.tracking-service.example";


    @Override
    protected void onHandleIntent(Intent intent) {
        String token = null;
        try {
            // taking TOKEN;
            InstanceID instanceID = InstanceID.getInstance(this);
            // Blocking network call, which is allowed here because onHandleIntent runs off the
            // main thread; any exception goes to onFailure.
            token = instanceID.getToken(SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

            Log.e("ERRRRRRRRRROOOOORRRR", "token received");
            Log.e("ERRRRRRRRRROOOOORRRR", "token received");
            // logging progress
            Log.d(TAG, "GCM registration token received");

            if (intent.getBooleanExtra(EXTRAS_IS_FOR_LOGIN, false)) {
                // firstTime registration;(Login);
                // send broadcast;, close dialog, & make login;
                Intent registrationComplete = new Intent(FILTER_GCM_REGISTRATION_COMPLETED);
                registrationComplete.putExtra("deviceToken", token);
                // commit() writes synchronously, so the token is saved before the broadcast
                // reaches receivers that may read it.
                AppDelegate.getSharedPreferences().edit().putString(PREF_GCM_SENT_TOKEN_CURRENT, token).commit();
                // LocalBroadcastManager delivers only to receivers registered inside this app's
                // process.
                LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
            } else {
                // Refresh token;
                sendRegistrationToServer(token);
            }
        } catch (final Exception e) {
            onFailure(e);
        }
    }


    private void sendRegistrationToServer(final String token) {
        // get old token;
        String oldToken = AppDelegate.getSharedPreferences().getString(PREF_GCM_SENT_TOKEN_CURRENT, "");

        // send RefreshToken;
        Gson gson = new GsonBuilder().create();
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL).addConverterFactory(GsonConverterFactory.create(gson)).build();
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);

        // The phone's unique id is sent as mobileToken and the new GCM token as deviceToken.
        // enqueue returns at once, so the callback can run after onHandleIntent has finished.
        final Call<JsonObject> call = serviceApi.refreshToken(AppDelegate.getInstance().getUniquePhoneID(this.getApplicationContext()), token);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                // set token to saved data, once the server has taken it;
                if (response.isSuccess()) {
                    AppDelegate.getSharedPreferences().edit().putString(PREF_GCM_SENT_TOKEN_CURRENT, token).commit();
                    onSuccess();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // The outer-class qualifier is required here; without it the call would resolve to
                // this Callback method and recurse.
                RegistrationIntentService.this.onFailure(t);
            }
        });
    }


    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // Each topic in TOPICS becomes a "/topics/<name>" subscription for the token; for example,
        // "global" becomes "/topics/global".
        GcmPubSub pubSub = GcmPubSub.getInstance(this);
        for (String topic : TOPICS) {
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    private void onSuccess() {
        // logging progress;
        AppDelegate.getSharedPreferences().edit().putBoolean(PREF_GCM_SENT_TOKEN_TO_SERVER, true).apply();

    }

    /**
     * Sets the sent flag to false for any failure, whether it came from getToken or from the
     * network call.
     */
    private void onFailure(Throwable throwable) {
        // logging progress;
        Log.d(throwable.getMessage(), "Failed to complete token refresh");
        AppDelegate.getSharedPreferences().edit().putBoolean(PREF_GCM_SENT_TOKEN_TO_SERVER, false).apply();
    }
}
