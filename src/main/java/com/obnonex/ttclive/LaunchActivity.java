/*
 * Signs in automatically with stored credentials through a chain of calls, each started only from
 * the previous one's success callback. It requests a device token from RegistrationIntentService
 * and waits for its local broadcast, then logs in and parses the User. Next it authenticates with
 * that token against the push server and stores its tokens and alert config, checks the app
 * version, and fetches the latest position of every asset. Only after the last step does it
 * publish the user and positions into AppDelegate, save the user and open MainActivity. Empty
 * credentials, a null body or a network failure at any step lead to onSignInFailed.
 */
package com.obnonex.ttclive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnonex.ttclive.Api.Deserializer;
import com.obnonex.ttclive.Fragments.AlarmFragment;
import com.obnonex.ttclive.Gcm.RegistrationIntentService;
import com.obnonex.ttclive.Interface.ServiceApi;
import com.obnonex.ttclive.Models.GPSInfo;
import com.obnonex.ttclive.Models.User;
import com.obnonex.ttclive.Tools.AppDelegate;

import java.util.ArrayList;
import java.util.Random;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/*
 * Start screen. With saved credentials it signs in without typing and opens MainActivity;
 * without them, or when the saved ones fail, it opens LoginActivity.
 */
public class LaunchActivity extends AppCompatActivity {

    private static final String TAG = "LaunchActivity";
    /**
     * Preference keys under which the push server's tokens and the version result are stored.
     */
    private static final String MAJOR_TOKEN = "major_token";
    private static final String MINOR_TOKEN = "minor_token";
    private static final String IS_UPGRADE = "is_upgrade";
    /**
     * The user is marked as upgraded only when the server's Data string equals this value exactly.
     */
    private static final String IS_PRO_VERSION = "PRO_2.0.1";
    private static final String LOGIN_FIELD = "login";
    private static final String PASSWORD_FIELD = "password";
    private static final String BASE_URL = "https://new.tracker.example";
    private static final String BASE_URL_FOR_GCM = "https://push.tracker.example";
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String DEVICE_TYPE = "android";

    /**
     * Filled by loginUser and carried through the later steps. It is published to AppDelegate only
     * once positions have loaded.
     */
    private User user;
    /**
     * Kept in fields because the receiver is registered once and reads them when the token
     * arrives, so it always uses the latest credentials passed to signIn.
     */
    private String login, password;
    private BroadcastReceiver tokenReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initScreen();
    }

    /**
     * The splash: signs in with the saved credentials, if any.
     */
    protected void initScreen() {
        setContentView(R.layout.activity_launch);
        // The empty-string default makes a missing key count as no credentials, so a half-saved
        // pair also goes to the login screen.
        String login = AppDelegate.getSharedPreferences().getString(LOGIN_FIELD, "");
        String password = AppDelegate.getSharedPreferences().getString(PASSWORD_FIELD, "");
        if (login.length() == 0 || password.length() == 0) {
            onSignInFailed(0);
        } else {
            signIn(login, password);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver exists only after signIn. Unregistering it here stops token broadcasts from
        // reaching this activity once it is destroyed.
        if (tokenReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(tokenReceiver);
        }
    }

    /**
     * Sign-in failed: messageId says why (0 when there was nothing to sign in with).
     */
    protected void onSignInFailed(int messageId) {
        // messageId is not used here: the login screen always opens and this activity finishes.
        // The method is protected, so a subclass can override it to use the reason.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    /**
     * Gets the device token, then signs in: login, token auth, version check, positions.
     */
    protected void signIn(String login, String password) {
        this.login = login;
        this.password = password;
        // Registered once per activity. Calling signIn again only restarts the registration
        // service, and every broadcast received starts a new login.
        if (tokenReceiver == null) {
            tokenReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    loginUser(LaunchActivity.this.login, LaunchActivity.this.password, intent.getStringExtra("deviceToken"));
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(tokenReceiver,
                    new IntentFilter(RegistrationIntentService.FILTER_GCM_REGISTRATION_COMPLETED));
        }
        Intent registration = new Intent(this, RegistrationIntentService.class);
        // Marks this registration as part of login. The receiver expects the completion broadcast
        // to carry the token as the "deviceToken" extra.
        registration.putExtra(RegistrationIntentService.EXTRAS_IS_FOR_LOGIN, true);
        startService(registration);
    }

    private void loginUser(final String login, final String password, final String deviceToken) {
        // Registers Deserializer so that the login body becomes a User with its asset rows.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new Deserializer())
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        Call<User> call = serviceApi.login(login, password);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.body() != null) {
                    user = response.body();
                    // The credentials are not part of the answer. They are attached here so
                    // authWithToken can send them and saveCurrentUser can store them with the
                    // user.
                    user.login = login;
                    user.password = password;
                    authWithToken(deviceToken);
                } else {
                    onSignInFailed(R.string.wrong_login_or_password);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Throwable: " + t.toString());
                onSignInFailed(R.string.unable_to_login);
            }
        });
    }

    private void authWithToken(String deviceToken) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL_FOR_GCM)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        String mobileToken = AppDelegate.getInstance().getUniquePhoneID(getApplicationContext());
        Call<JsonObject> call = serviceApi.loginWithToken(user.login, user.password, APP_KEY, DEVICE_TYPE, deviceToken, mobileToken);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                // Success requires MajorCode "000". Any other code, or a null body, fails the
                // sign-in. A missing MajorCode, Data or token field makes get return null, and the
                // chained call throws.
                if (response.body() != null && response.body().get("MajorCode").getAsString().equals("000")) {
                    JsonObject data = response.body().getAsJsonObject("Data");
                    String majorToken = data.get("MajorToken").getAsString();
                    String minorToken = data.get("MinorToken").getAsString();
                    // apply writes asynchronously. IS_ALARMS_FROM_SERVER marks the stored alert
                    // config as coming from the server.
                    AppDelegate.getSharedPreferences().edit()
                            .putString(MAJOR_TOKEN, majorToken)
                            .putString(MINOR_TOKEN, minorToken)
                            .putString(AlarmFragment.ALERT_NOTICE_CONFIG, data.get("AlertNoticeConfig").getAsString())
                            .putBoolean(AlarmFragment.IS_ALARMS_FROM_SERVER, true)
                            .apply();
                    checkAppVersion(majorToken, minorToken);
                } else {
                    onSignInFailed(R.string.unable_to_login);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Throwable: " + t.toString());
                onSignInFailed(R.string.unable_to_login);
            }
        });
    }

    private void checkAppVersion(String majorToken, String minorToken) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL_FOR_GCM)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        // nextInt(1000000000) gives 0 to 999999999, and the +1 shifts the range to 1 to
        // 1000000000. A fresh value goes with each version request.
        long randomLong = new Random().nextInt(1000000000) + 1;
        Call<JsonObject> call = serviceApi.getAppVersion(majorToken, minorToken, randomLong);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                if (response.body() != null) {
                    // Any non-null reply continues the sign-in, whether pro or not. Only the
                    // stored IS_UPGRADE flag differs.
                    boolean pro = response.body().get("MajorCode").getAsString().equals("000")
                            && response.body().get("Data").getAsString().equals(IS_PRO_VERSION);
                    AppDelegate.getSharedPreferences().edit().putBoolean(IS_UPGRADE, pro).apply();
                    loadPositions();
                } else {
                    onSignInFailed(R.string.unable_to_login);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Throwable: " + t.toString());
                onSignInFailed(R.string.unable_to_login);
            }
        });
    }

    private void loadPositions() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        ArrayList<String> ids = new ArrayList<>();
        // The first value of each asset row is the asset id. The ids go to the server as one JSON
        // array string, such as ["12","15"].
        for (ArrayList<String> asset : user.assetList) {
            ids.add(asset.get(0));
        }
        Call<ArrayList<JsonArray>> call = serviceApi.getTrakObject(new Gson().toJsonTree(ids).toString());
        call.enqueue(new Callback<ArrayList<JsonArray>>() {
            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                if (response.body() != null) {
                    ArrayList<GPSInfo> gpsInfos = new ArrayList<>();
                    for (JsonArray row : response.body()) {
                        String[] v = new String[row.size()];
                        for (int i = 0; i < v.length; i++) {
                            // JsonElement.toString keeps the JSON quotes around strings, so every
                            // double quote is removed. A string "12.5" becomes 12.5, and the
                            // number 7 stays 7.
                            v[i] = row.get(i).toString().replaceAll("\"", "");
                        }
                        GPSInfo gpsInfo = new GPSInfo();
                        // Each row must hold at least 23 values, read by position into the GPSInfo
                        // fields.
                        gpsInfo.id = v[0];
                        gpsInfo.imei = v[1];
                        gpsInfo.protocolClass = v[2];
                        gpsInfo.positionType = v[3];
                        gpsInfo.dataType = v[4];
                        gpsInfo.positionTime = v[5];
                        gpsInfo.sysTime = v[6];
                        gpsInfo.staticTime = v[7];
                        gpsInfo.isRealTime = v[8];
                        gpsInfo.isLocated = v[9];
                        gpsInfo.satelliteSignal = v[10];
                        gpsInfo.gsmSignal = v[11];
                        gpsInfo.lat = v[12];
                        gpsInfo.lng = v[13];
                        gpsInfo.alt = v[14];
                        gpsInfo.direct = v[15];
                        gpsInfo.speed = v[16];
                        gpsInfo.mileage = v[17];
                        gpsInfo.launchHours = v[18];
                        gpsInfo.alerts = v[19];
                        gpsInfo.status = v[20];
                        gpsInfo.originalAlerts = v[21];
                        gpsInfo.originalStatus = v[22];
                        gpsInfos.add(gpsInfo);
                    }
                    // Positions and the user are put into AppDelegate before MainActivity starts,
                    // so they are in place when it opens.
                    AppDelegate.getInstance().setGpsInfoArrayList(gpsInfos);
                    AppDelegate.getInstance().setCurrentUser(user);
                    AppDelegate.saveCurrentUser(user);
                    // The user code is also stored under MainActivity.USER_CODE.
                    AppDelegate.getSharedPreferences().edit().putString(MainActivity.USER_CODE, user.code).apply();
                    startActivity(new Intent(LaunchActivity.this, MainActivity.class));
                    finish();
                } else {
                    onSignInFailed(R.string.unable_to_login);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Throwable: " + t.toString());
                onSignInFailed(R.string.unable_to_login);
            }
        });
    }
}
