/*
 * Hosts the signed-in screen. One container swaps fragments for the asset list, profile, asset
 * detail, tracking, date picking, playback, editing, alarms and upgrade, and fragmentStack mirrors
 * that history so back handling, the floating button and the toolbar can all act on the screen on
 * top. The current user comes from AppDelegate; without one, a normal launch goes to login, while
 * a launch from a push notification continues and waits for a reload. Push data is copied into
 * shared preferences, and the refresh_flag preference steers refreshUser, getGPSInfo and
 * initTrekObjects, which end by opening the pushed car. Server calls run asynchronously through
 * Retrofit and write their results back into AppDelegate and the fields here.
 */
package com.obnonex.ttclive;

import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obnonex.ttclive.Api.Deserializer;
import com.obnonex.ttclive.Fragments.AlarmFragment;
import com.obnonex.ttclive.Fragments.AssetItemDescription;
import com.obnonex.ttclive.Fragments.DatePickerFragment;
import com.obnonex.ttclive.Fragments.EditFragment;
import com.obnonex.ttclive.Fragments.HomeFragment;
import com.obnonex.ttclive.Fragments.PlayBackFragment;
import com.obnonex.ttclive.Fragments.ProfileFragment;
import com.obnonex.ttclive.Fragments.TrackingFragment;
import com.obnonex.ttclive.Fragments.UpgradeWebView;
import com.obnonex.ttclive.Interface.AlarmInterface;
import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.Interface.DatePickerInterface;
import com.obnonex.ttclive.Interface.EditInterface;
import com.obnonex.ttclive.Interface.FragmentInteface;
import com.obnonex.ttclive.Interface.HomeInterface;
import com.obnonex.ttclive.Interface.ServiceApi;
import com.obnonex.ttclive.Interface.TrackingInterface;
import com.obnonex.ttclive.Models.GPSInfo;
import com.obnonex.ttclive.Models.TrekObj;
import com.obnonex.ttclive.Models.User;
import com.obnonex.ttclive.Tools.AppDelegate;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.Stack;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Implements the AppInterface and AlarmInterface callbacks, so holders of those interfaces can
 * push screens, change the toolbar, set the floating button state and drive the alarm switch
 * without depending on this class.
 */
public class MainActivity extends AppCompatActivity implements AppInterface, AlarmInterface {

    private FloatingActionButton actionButton;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private android.support.v7.widget.Toolbar toolbar;
    private EditText toolbarSearch;
    private ImageView toolbarLeftButton, toolbarRightButton;
    private TextView toolbarTitle;
    /**
     * Each screen fragment except playback is created once in onCreate and reused. fragmentStack
     * holds these same references, so the instanceof checks on its top element tell which screen
     * is showing.
     */
    private Fragment profileFrg, homeFrg, trackingFrg, editFrg, assetDesrcFgr, datePickerFrg, alarmFgr, upgradeFgr;
    private FloatingActionMenu actionMenu;
    private FragmentManager fragmentManager;
    /**
     * Kept by hand beside each replace in R.id.container, not through the FragmentManager back
     * stack. The top element is the visible fragment, a push follows every forward replace, and
     * onBackPressed pops before it replaces the container with the new top.
     */
    private Stack<Fragment> fragmentStack = new Stack<>();

    /**
     * True only during the 2000 ms after a first back press on the root screen; a second press
     * inside that window leaves the activity.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Built by initTrekObjects in the order of user.assetList and read by index, so entry i must
     * describe the same asset as entry i of the GPS info list in AppDelegate. Null until
     * initTrekObjects first runs.
     */
    private ArrayList<TrekObj> assetTrekList;
    private SwitchCompat alarmSwitch;

    /**
     * Replaced by the body of each successful refreshUser call; stays null after a push launch
     * without a user until that call returns.
     */
    private User user;
    /**
     * Holds the five rating star views in order. initFooter fills it, and it must run before
     * updateFooter indexes into it.
     */
    private ArrayList<ImageView> rateAppStars = new ArrayList<>();
    /**
     * The overlay and spinner cover the screen after a push launch; initTrekObjects hides them
     * once the user and positions have been reloaded.
     */
    private View mainPushOverlay;
    private ProgressBar mainPushProgress;
    /**
     * Login and password sent by refreshUser, which also copies them onto the user object it gets
     * back.
     */
    private String log, pass;

    /**
     * Preference keys for the version check: saveAppVersion sends the two tokens, and the upgrade
     * flag decides which drawer entries initDrawer shows.
     */
    private static final String MAJOR_TOKEN = "major_token";
    private static final String MINOR_TOKEN = "minor_token";
    private static final String IS_UPGRADE = "is_upgrade";
    private static final String IS_PRO_FROM_WEBVIEW = "is_pro_from_webview";
    /**
     * Compared with the Data field returned by the version check; only an exact match marks the
     * account as upgraded.
     */
    private static final String IS_PRO_VERSION = "PRO_2.0.1";
    private static final String IS_NOR_VERSION = "NOR_2.0.1";
    /**
     * Base address used only by the version check in saveAppVersion; every other call uses
     * BASE_URL.
     */
    private static final String BASE_URL_FOR_GCM = "https://push.tracker.example";
    private static final String TAG = "MainActivity";

    /**
     * These names are both intent extra keys and shared preference keys, since push data is copied
     * from the intent into preferences under the same name.
     */
    private static final String IS_FROM_PUSH_LIST = "is_from_push_list";
    private static final String PUSH_IMEI = "push_imei";
    private static final String PUSH_CAR_NAME = "push_car_name";
    private static final String PUSH_TIME = "push_time";
    private static final String PUSH_LAT = "push_lat";
    private static final String PUSH_LNG = "push_lng";
    private static final String ACC_ON = "acc_on";
    /**
     * When true, the user must be reloaded from the stored login and password before the asset
     * list can be built. Set on push launches and by onNewIntent, cleared by initTrekObjects.
     */
    private static final String USER_IS_NULL = "refresh_flag";
    public static final String USER_CODE = "user_code";
    private static final String USER_LOGIN = "login";
    private static final String USER_PASSWORD = "password";
    private static final String BASE_URL = "https://new.tracker.example";
    /**
     * Must match the five star views added in initFooter; updateFooter loops up to it.
     */
    private static final int RATE_STAR_COUNT = 5;

    /**
     * Setup order matters. The user check runs before any view work, so a normal launch without a
     * user leaves for login at once. findViews must precede initFooter and updateFooter because
     * both use the navigation view and its stars. A push launch keeps going even with no user and
     * defers the home screen and asset list to the refresh path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        user = AppDelegate.getInstance().getCurrentUser();

        // Trace of a push launch: the flag set here makes onResume call refreshUser, which logs in
        // with the stored credentials. getGPSInfo then stores positions and calls initTrekObjects,
        // which pushes home, opens the pushed car and clears the flag.
        if (getIntent().getBooleanExtra(IS_FROM_PUSH_LIST, false)) {
            AppDelegate.getSharedPreferences().edit().putBoolean(USER_IS_NULL, true).apply();
        }
        if (user != null) {
            log = user.login;
            pass = user.password;
        } else {
            // Only a push launch may continue with a null user; refreshUser then reads log and
            // pass from preferences instead.
            if (!getIntent().getBooleanExtra(IS_FROM_PUSH_LIST, false)) {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
                return;
            }
        }
        findViews();
        initFooter();
        updateFooter();
        // The rating lives in a per-user preferences file named from the stored user code. 0 means
        // no rating has been saved, so the rating row is offered.
        String CODE = AppDelegate.getSharedPreferences().getString(USER_CODE, "");
        int rate = getSharedPreferences("user." + CODE, MODE_PRIVATE).getInt("rateApp", 0);
        if (rate == 0) {
            navigationView.findViewById(R.id.rate_ll).setVisibility(View.VISIBLE);
        } else navigationView.findViewById(R.id.rate_ll).setVisibility(View.GONE);
        // The screen fragments are built before anything can push them, since the drawer, toolbar
        // and floating button handlers all refer to these fields.
        fragmentManager = getFragmentManager();
        profileFrg = new ProfileFragment();
        homeFrg = new HomeFragment();
        trackingFrg = new TrackingFragment();
        editFrg = new EditFragment();
        assetDesrcFgr = new AssetItemDescription();
        datePickerFrg = new DatePickerFragment();
        alarmFgr = new AlarmFragment();
        upgradeFgr = new UpgradeWebView();
        setSupportActionBar(toolbar);

        // A normal launch shows the asset list at once and makes it the root of fragmentStack. A
        // push launch leaves the container empty until initTrekObjects pushes home after the
        // refresh.
        if (!getIntent().getBooleanExtra(IS_FROM_PUSH_LIST, false)) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container, homeFrg);
            fragmentStack.push(homeFrg);
            fragmentTransaction.commit();
        }
        initFloatButton();
        initToolbar();
        initDrawer();
        // On a push launch the user may still be null here, so the refresh path builds the asset
        // list later.
        if (!getIntent().getBooleanExtra(IS_FROM_PUSH_LIST, false)) {
            initTrekObjects();
        }

        // setChecked on this switch, as in makeSwitchChecked, also fires this listener when the
        // state changes, so toggling it from code reaches switchAll too.
        alarmSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchAll(isChecked);
            }
        });
        // The asset list has no floating button action; the screens that use the button show it
        // when they are pushed.
        actionButton.hide();
        // With a translucent status bar the window draws under it, so the toolbar is padded down
        // by the status bar height to keep its contents visible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            toolbar.setPadding(0, getStatusBarHeight(), 0, 0);
        }
        // The push data is parked in preferences because the code that acts on it, initTrekObjects
        // reading PUSH_IMEI, runs only after the asynchronous reload. Coordinates are narrowed to
        // float because SharedPreferences has no double type.
        if (getIntent().getBooleanExtra(IS_FROM_PUSH_LIST, false)) {
            AppDelegate.getSharedPreferences().edit().putBoolean(IS_FROM_PUSH_LIST, true).apply();
            String imei = getIntent().getStringExtra(PUSH_IMEI);
            String name = getIntent().getStringExtra(PUSH_CAR_NAME);
            long time = getIntent().getLongExtra(PUSH_TIME, 0);
            double lat = getIntent().getDoubleExtra(PUSH_LAT, 0);
            double lng = getIntent().getDoubleExtra(PUSH_LNG, 0);
            boolean accOn = getIntent().getBooleanExtra(ACC_ON, false);

            AppDelegate.getSharedPreferences().edit().putString(PUSH_IMEI, imei).apply();
            AppDelegate.getSharedPreferences().edit().putString(PUSH_CAR_NAME, name).apply();
            AppDelegate.getSharedPreferences().edit().putLong(PUSH_TIME, time).apply();
            AppDelegate.getSharedPreferences().edit().putFloat(PUSH_LAT, (float) lat).apply();
            AppDelegate.getSharedPreferences().edit().putFloat(PUSH_LNG, (float) lng).apply();
            AppDelegate.getSharedPreferences().edit().putBoolean(ACC_ON, accOn).apply();
            // Gives the toolbar a back arrow and the detail look the pushed car screen will use,
            // and covers the empty container with the overlay and spinner until the reload
            // finishes.
            setToolBarArrow(true);
            toolbar.setBackgroundColor(getResources().getColor(R.color.white));
            mainPushOverlay.setVisibility(View.VISIBLE);
            mainPushProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resuming with the refresh flag set, as after a push launch or a cleared stack in
     * onNewIntent, starts the user reload; otherwise nothing is fetched.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (AppDelegate.getSharedPreferences().getBoolean(USER_IS_NULL, false)) {
            refreshUser();
        }
    }

    /**
     * Handles a push that arrives while this activity already exists. The toolbar switches to the
     * detail look first. Any history deeper than the root is torn down and the refresh flag set,
     * so the reload path rebuilds home and opens the car. With at most one entry the flag is left
     * as it was, and if it is clear the car opens at once from the lists already held.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent.getBooleanExtra(IS_FROM_PUSH_LIST, false)) {
            setToolBarArrow(true);
            toolbar.setBackgroundColor(getResources().getColor(R.color.white));
            toolbarRightButton.setVisibility(View.GONE);
            toolbarTitle.setTextColor(getResources().getColor(R.color.cube_title));
            alarmSwitch.setVisibility(View.GONE);

            // size is read once before popping, so the loop pops exactly that many entries and
            // empties the stack: with three entries it removes three fragments and leaves
            // fragmentStack empty.
            int size = fragmentStack.size();
            if (size > 1) {
                for (int i = 0; i < size; i++) {
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragmentStack.pop()).commit();
                    Log.e(TAG, i + " ---> fragment");
                }

                AppDelegate.getSharedPreferences().edit().putBoolean(USER_IS_NULL, true).apply();

            }
            // Marks the push flow, so onAssetItemClick and onTrackClick skip their animations.
            AppDelegate.getSharedPreferences().edit().putBoolean(IS_FROM_PUSH_LIST, true).apply();

            String imei = intent.getStringExtra(PUSH_IMEI);
            String name = intent.getStringExtra(PUSH_CAR_NAME);
            long time = intent.getLongExtra(PUSH_TIME, 0);
            double lat = intent.getDoubleExtra(PUSH_LAT, 0);
            double lng = intent.getDoubleExtra(PUSH_LNG, 0);
            boolean accOn = intent.getBooleanExtra(ACC_ON, false);

            // Saved under the same keys as in onCreate, so initTrekObjects can read the IMEI after
            // the reload.
            AppDelegate.getSharedPreferences().edit().putString(PUSH_IMEI, imei).apply();
            AppDelegate.getSharedPreferences().edit().putString(PUSH_CAR_NAME, name).apply();
            AppDelegate.getSharedPreferences().edit().putLong(PUSH_TIME, time).apply();
            AppDelegate.getSharedPreferences().edit().putFloat(PUSH_LAT, (float) lat).apply();
            AppDelegate.getSharedPreferences().edit().putFloat(PUSH_LNG, (float) lng).apply();
            AppDelegate.getSharedPreferences().edit().putBoolean(ACC_ON, accOn).apply();

            // refreshUser is asynchronous, so the next check reads the flag as set above, not as
            // the reload may change it. When the flag is false, the jump uses the current asset
            // and GPS lists.
            refreshUser();
            if (!AppDelegate.getSharedPreferences().getBoolean(USER_IS_NULL, false)) {
                makeTransitionToMapWithCar(imei);
            }
        }
    }

    /**
     * Finds the asset with the pushed IMEI, compared case-insensitively, and opens its detail
     * screen and then its tracking screen. The index found in assetTrekList picks from the GPS
     * info list, so both lists must be in the same order: for assets A, B, C and B's IMEI, i is 1
     * and gpsInfos.get(1) is opened.
     */
    private void makeTransitionToMapWithCar(String imei) {
        int i = 0;
        for (TrekObj trekObj : assetTrekList) {
            if (trekObj.imei.equalsIgnoreCase(imei)) {
                break;
            }
            i++;
        }
        if (i == assetTrekList.size()) {
            return;  // the pushed car is not in the list: the list stays
        }
        // The GPS info parsed in getGPSInfo carries no icon or name, so both are copied from the
        // matching trek object before the detail screen gets it.
        ArrayList<GPSInfo> gpsInfos = AppDelegate.getInstance().getGpsInfoArrayList();
        GPSInfo gpsInfo = gpsInfos.get(i);
        gpsInfo.icon = assetTrekList.get(i).icon;
        gpsInfo.name = assetTrekList.get(i).name;
        Log.e(TAG, gpsInfos.toString());
        // Detail is pushed first and tracking on top of it, so a back press from tracking lands on
        // the pushed car's detail.
        onAssetItemClick(gpsInfo);
        onTrackClick();
    }

    /**
     * Looks up the platform's status bar height resource by name. If the resource is not found the
     * identifier is 0, the height stays 0, and no padding is added.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * One listener serves every screen and picks its action from the fragment on top of
     * fragmentStack; a screen with no branch here does nothing on a click. The icon and tint set
     * when each screen is pushed show which action this is.
     */
    @Override
    public void initFloatButton() {
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Profile: the fragment first applies its input through doWork. The profile is
                // then sent and, if the fragment asks for it, the password change as well; both
                // requests reread the current user from AppDelegate.
                if (fragmentStack.lastElement() instanceof ProfileFragment) {
                    FragmentInteface fragmentInteface = (FragmentInteface) profileFrg;
                    fragmentInteface.doWork();
                    saveUserProfile();
                    if (fragmentInteface.changePassword()) {
                        changeUserPassword();
                    }
                } else if (fragmentStack.lastElement() instanceof TrackingFragment) {
                    TrackingInterface trackingInterface = (TrackingInterface) trackingFrg;
                    trackingInterface.startTracking();
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.start_traking, Snackbar.LENGTH_SHORT).show();
                } else if (fragmentStack.lastElement() instanceof DatePickerFragment) {
                    Fragment playBackFragment = new PlayBackFragment();
                    Bundle bundle = new Bundle();
                    DatePickerInterface datePickerInterface = (DatePickerInterface) datePickerFrg;
                    bundle.putString("beginDate", datePickerInterface.getBeginDate());
                    bundle.putString("endDate", datePickerInterface.getEndDate());
                    playBackFragment.setArguments(bundle);
                    onPlayBackClick(playBackFragment);
                } else if (fragmentStack.lastElement() instanceof EditFragment) {
                    EditInterface editInterface = (EditFragment) editFrg;
                    editInterface.doWork();
                } else if (fragmentStack.lastElement() instanceof AssetItemDescription) {
                    Fragment playBackFragment = new PlayBackFragment();
                    Bundle bundle = new Bundle();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
                    Calendar calendar = Calendar.getInstance();
                    // The end is formatted before the calendar moves back, since add changes the
                    // same Calendar instance; swapping these steps would make both dates the
                    // earlier one.
                    String endDate = sdf.format(calendar.getTime());
                    calendar.add(Calendar.DATE, -1);
                    String beginDate = sdf.format(calendar.getTime());
                    bundle.putString("beginDate", beginDate);
                    bundle.putString("endDate", endDate);
                    playBackFragment.setArguments(bundle);
                    onPlayBackClick(playBackFragment);
                } else if (fragmentStack.lastElement() instanceof PlayBackFragment) {
                    ((PlayBackFragment) fragmentStack.lastElement()).runPlayBack();
                    if (!actionButton.isSelected()) {
                        actionButton.setSelected(true);
                        actionButton.setImageResource(R.drawable.icon_play_asset_white);
                        actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.riple)));
                    } else {
                        actionButton.setImageResource(R.drawable.icon_play_asset_white);
                        actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
                        actionButton.setSelected(false);
                    }
                }
            }
        });
    }

    /**
     * Sends the new password to the server with the stored user code. On a response with a body,
     * the confirmed password becomes the user's password in AppDelegate and in saved storage, so
     * the next refreshUser logs in with it. A failed call only shows a message and leaves the
     * stored password as it was.
     */
    private void changeUserPassword() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // A new Retrofit instance is built for every call here and in the other request methods;
        // none is kept in a field.
        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        user = AppDelegate.getInstance().getCurrentUser();
        Call<User> call = serviceApi.changePassword(user.password, user.confirmPassword, user.confirmPassword, user.userCode);
        Log.d(TAG, " user code: " + user.userCode);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.body() != null) {
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.user_password_change, Snackbar.LENGTH_SHORT).show();
                    user.password = user.confirmPassword;
                    AppDelegate.getInstance().setCurrentUser(user);
                    AppDelegate.saveCurrentUser(user);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Snackbar.make(findViewById(R.id.snackbarPosition), R.string.fail_update_user, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends the name, phone numbers and e-mail of the current user from AppDelegate, so the
     * profile fragment's doWork must have updated that user before this runs.
     */
    private void saveUserProfile() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        user = AppDelegate.getInstance().getCurrentUser();
        Call<User> call = serviceApi.updateUser(user.userCode, user.firstName, user.surName, user.mobile, user.telephone, user.email);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.body() != null) {
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.update_user, Snackbar.LENGTH_SHORT).show();
                    // The request may finish after the user has left the profile, so the screen is
                    // closed only if the profile is still on top.
                    if (fragmentStack.lastElement() instanceof ProfileFragment) {
                        MainActivity.this.onBackPressed();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Snackbar.make(findViewById(R.id.snackbarPosition), R.string.fail_update_user, Snackbar.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Turns each row of user.assetList into a TrekObj by column position, 0 to 17, so every row
     * must have at least 18 entries. The GPS info list in AppDelegate is read at the same index
     * and must share the asset order. Without a user it only starts the login screen and does not
     * finish this activity.
     */
    private void initTrekObjects() {
        assetTrekList = new ArrayList<>();
        if (user != null) {
            for (int i = 0; i < user.assetList.size(); i++) {
                TrekObj trekObj = new TrekObj();
                trekObj.id = user.assetList.get(i).get(0);
                trekObj.imei = user.assetList.get(i).get(1);
                trekObj.name = user.assetList.get(i).get(2);
                trekObj.tag = user.assetList.get(i).get(3);
                trekObj.icon = user.assetList.get(i).get(4);
                trekObj.speedUnit = user.assetList.get(i).get(5);
                trekObj.beMonitor = user.assetList.get(i).get(6);
                trekObj.initMileage = user.assetList.get(i).get(7);
                trekObj.initAccHours = user.assetList.get(i).get(8);
                trekObj.state = user.assetList.get(i).get(9);
                trekObj.prdtName = user.assetList.get(i).get(10);
                trekObj.features = user.assetList.get(i).get(11);
                trekObj.alerts = user.assetList.get(i).get(12);
                trekObj.attr1 = user.assetList.get(i).get(13);
                trekObj.attr2 = user.assetList.get(i).get(14);
                trekObj.attr3 = user.assetList.get(i).get(15);
                trekObj.attr4 = user.assetList.get(i).get(16);
                trekObj.attr5 = user.assetList.get(i).get(17);
                // An asset new since the last positions gets its speed and time from the next ones.
                if (i < AppDelegate.getInstance().getGpsInfoArrayList().size()) {
                    trekObj.speed = AppDelegate.getInstance().getGpsInfoArrayList().get(i).speed;
                    trekObj.positionTime = AppDelegate.getInstance().getGpsInfoArrayList().get(i).positionTime;
                }
                // Because i counts up from 0 on a fresh list, adding at index i appends in asset
                // order.
                assetTrekList.add(i, trekObj);
            }

            // Last step of a push launch. The list is ready, so the overlay goes, home becomes the
            // stack root and the pushed car opens on top of it. The flag is then cleared so later
            // resumes do not reload again, leaving the stack as home, detail, tracking.
            if (AppDelegate.getSharedPreferences().getBoolean(USER_IS_NULL, false)) {
                mainPushOverlay.setVisibility(View.GONE);
                mainPushProgress.setVisibility(View.GONE);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, homeFrg);
                fragmentStack.push(homeFrg);
                fragmentTransaction.commit();
                String imei = AppDelegate.getSharedPreferences().getString(PUSH_IMEI, "");
                makeTransitionToMapWithCar(imei);
                AppDelegate.getSharedPreferences().edit().putBoolean(USER_IS_NULL, false).apply();
            }
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    /**
     * Must run before any other setup, since every other method here reads these view fields.
     */
    private void findViews() {
        toolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
        toolbarLeftButton = (ImageView) findViewById(R.id.toolbar_left_button);
        toolbarRightButton = (ImageView) findViewById(R.id.toolbar_right_button);
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        toolbarSearch = (EditText) findViewById(R.id.toolbar_search);
        actionButton = (FloatingActionButton) findViewById(R.id.home_fab);
        navigationView = (NavigationView) findViewById(R.id.navigation_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer);
        alarmSwitch = (SwitchCompat) findViewById(R.id.alarm_switch);
        mainPushOverlay = findViewById(R.id.main_push_overlay);
        mainPushProgress = (ProgressBar) findViewById(R.id.main_push_progressbar);
        toolbarSearch.setLinkTextColor(Color.RED);
    }

    /**
     * The left button opens or closes the drawer until setToolBarArrow swaps its listener; the
     * right button shows or hides the search field.
     */
    private void initToolbar() {
        toolbarLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMenu();
            }
        });

        toolbarRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (toolbarSearch.getVisibility() == View.VISIBLE) {
                    hideSearch();
                } else {
                    showSearch();
                }
            }
        });

        // Every change to the search text filters the home fragment's adapter, whichever screen is
        // on top. hideSearch clears the text, which runs the filter with empty input.
        toolbarSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                ((HomeInterface) homeFrg).getAdapter().getFilter().filter(s);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Exactly one of the upgrade entry and the alarm entry is visible, chosen by the upgrade flag
     * at creation time, so a change of that flag shows only on the next onCreate.
     */
    private void initDrawer() {
        navigationView.setCheckedItem(R.id.home);
        if (AppDelegate.getSharedPreferences().getBoolean(IS_UPGRADE, false)) {
            navigationView.getMenu().findItem(R.id.updateToPro).setVisible(false);
            navigationView.getMenu().findItem(R.id.alarm).setVisible(true);
        } else {
            navigationView.getMenu().findItem(R.id.updateToPro).setVisible(true);
            navigationView.getMenu().findItem(R.id.alarm).setVisible(false);
        }
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                // The drawer closes and the alarm switch hides for every selection; only the alarm
                // case shows the switch again.
                drawerLayout.closeDrawers();
                alarmSwitch.setVisibility(View.GONE);
                switch (menuItem.getItemId()) {
                    // Home drops the whole history and makes the asset list the only stack entry.
                    // With an empty stack, or home already on top, nothing happens.
                    case R.id.home:

                        menuItem.setChecked(true);
                        if (fragmentStack.size() != 0 && !(fragmentStack.lastElement() instanceof HomeFragment)) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
                            fragmentTransaction.replace(R.id.container, homeFrg);
                            fragmentStack.removeAllElements();
                            fragmentStack.push(homeFrg);
                            toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
                            toolbarTitle.setTextColor(getResources().getColor(R.color.cube_title));
                            fragmentTransaction.commit();
                            actionButton.hide();
                        }

                        break;

                    // Profile is pushed on top of the current history rather than replacing it, so
                    // back returns to the previous screen. The floating button becomes the save
                    // action.
                    case R.id.profile:
                        menuItem.setChecked(true);
                        if (fragmentStack.size() != 0 && !(fragmentStack.lastElement() instanceof ProfileFragment)) {
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
                            ft.replace(R.id.container, profileFrg);
                            fragmentStack.push(profileFrg);
                            hideSearch();
                            ft.commit();
                            toolbar.setBackgroundColor(getResources().getColor(R.color.white));
                            toolbarTitle.setTextColor(getResources().getColor(R.color.cube_title));
                            toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
                            actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
                            actionButton.setImageResource(R.drawable.icon_user_profile);
                            actionButton.show();
                        }
                        break;

                    // The alarm screen gets a back arrow, its title, the alarm switch and a locked
                    // drawer. onBackPressed unlocks the drawer and hides the switch when this
                    // screen is popped.
                    case R.id.alarm:
                        menuItem.setChecked(true);
                        if (fragmentStack.size() != 0 && !(fragmentStack.lastElement() instanceof AlarmFragment)) {
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
                            fragmentTransaction.replace(R.id.container, alarmFgr);
                            fragmentStack.push(alarmFgr);
                            fragmentTransaction.commit();
                            setToolBarArrow(true);
                            setToolBarTitle(getString(R.string.Alarm));
                            toolbar.setBackgroundColor(getResources().getColor(R.color.white));
                            toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow));
                            toolbarRightButton.setVisibility(View.GONE);
                            toolbarTitle.setTextColor(getResources().getColor(R.color.cube_title));
                            alarmSwitch.setVisibility(View.VISIBLE);
                            setDrawerSwipe(false);
                            actionButton.hide();
                        }
                        break;
                    // The upgrade page gets its address as the link argument, built with the
                    // stored user code appended. Leaving it through onBackPressed triggers the
                    // version check in saveAppVersion.
                    case R.id.updateToPro:
                        menuItem.setChecked(true);
                        if (fragmentStack.size() != 0 && !(fragmentStack.lastElement() instanceof UpgradeWebView)) {
                            Bundle bundle = new Bundle();
                            String link = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID&on0=KEY&os0=" + AppDelegate.getSharedPreferences().getString(USER_CODE, "");

                            Log.e(TAG, link);
                            bundle.putString("link", link);
                            upgradeFgr.setArguments(bundle);
                            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                            fragmentTransaction.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
                            fragmentTransaction.replace(R.id.container, upgradeFgr);
                            fragmentStack.push(upgradeFgr);
                            fragmentTransaction.commit();
                            setToolBarArrow(true);
                            setToolBarTitle(getString(R.string.UpdateToPro));
                            toolbar.setBackgroundColor(getResources().getColor(R.color.white));
                            toolbarRightButton.setVisibility(View.GONE);
                            toolbarTitle.setTextColor(getResources().getColor(R.color.cube_title));
                            setDrawerSwipe(false);
                            actionButton.hide();
                        }
                        break;

                    case R.id.logout:
                        logoutDialog();
                        break;

                    default:
                        Toast.makeText(getApplicationContext(), R.string.somethings_wrong, Toast.LENGTH_SHORT).show();
                        break;
                }
                // Returning true marks the selection as handled for every item, the fallback
                // included.
                return true;
            }
        });
    }

    /**
     * One to three stars: opens an e-mail chooser to support, stores the rating and redraws the
     * stars. The rating is stored under the current user's code, while updateFooter reads the file
     * named by the USER_CODE preference, so both must hold the same code for the stars to change.
     */
    private void badFeedBack(int rate) {
        startActivity(Intent.createChooser(AppDelegate.getInstance().getSendEmailIntent("support@tracker.example", getString(R.string.reviewed_developers), null, null), getString(R.string.send_email)));
        getSharedPreferences("user." + AppDelegate.getInstance().getCurrentUser().code, MODE_PRIVATE).edit().putInt("rateApp", rate).apply();
        updateFooter();
    }

    /**
     * Four or five stars: opens a chooser for the store listing as a separate document and task
     * kept out of history, then stores the rating and redraws the stars as badFeedBack does.
     */
    private void goodFeedBack(int rate) {
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.obnonex.ttc"));
        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(Intent.createChooser(marketIntent, getString(R.string.open_market)));

        getSharedPreferences("user." + AppDelegate.getInstance().getCurrentUser().code, MODE_PRIVATE).edit().putInt("rateApp", rate).apply();
        updateFooter();
    }

    /**
     * Fills the first rate stars and empties the rest: with rate 3, indices 0 to 2 get the
     * selected image and 3 to 4 the plain one. The stored rate must be 0 to RATE_STAR_COUNT, since
     * the first loop indexes rateAppStars directly.
     */
    private void updateFooter() {
        String CODE = AppDelegate.getSharedPreferences().getString(USER_CODE, "");
        int rate = getSharedPreferences("user." + CODE, MODE_PRIVATE).getInt("rateApp", 0);
        for (int i = 0; i < rate; i++) {
            rateAppStars.get(i).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.reate_app_select_star));
        }
        for (int i = rate; i < RATE_STAR_COUNT; i++) {
            rateAppStars.get(i).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.reate_app_star));
        }
    }

    /**
     * The order of the views added here sets each star's value: a star's rating is its index plus
     * one.
     */
    private void initFooter() {
        rateAppStars.add((ImageView) navigationView.findViewById(R.id.rate_app_star_first));
        rateAppStars.add((ImageView) navigationView.findViewById(R.id.rate_app_star_second));
        rateAppStars.add((ImageView) navigationView.findViewById(R.id.rate_app_star_third));
        rateAppStars.add((ImageView) navigationView.findViewById(R.id.rate_app_star_fourth));
        rateAppStars.add((ImageView) navigationView.findViewById(R.id.rate_app_star_fifth));

        // Stars one to three send mail: tapping the third star, index 2, calls badFeedBack(3).
        // finalI is a copy because the anonymous listener can only capture a final local.
        for (int i = 0; i < 3; i++) {
            final int finalI = i + 1;
            rateAppStars.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    badFeedBack(finalI);
                }
            });
        }
        // Stars four and five open the store: tapping the fourth star, index 3, calls
        // goodFeedBack(4).
        for (int i = 3; i < RATE_STAR_COUNT; i++) {
            final int finalI = i + 1;
            rateAppStars.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goodFeedBack(finalI);
                }
            });
        }
    }

    /**
     * Asks before logging out. Confirming blanks the saved login and password, empties
     * fragmentStack, clears the major token and the upgrade flag, then opens login and finishes
     * this activity. The dialog is dismissed before finish so its window does not stay open.
     */
    private void logoutDialog() {
        final Dialog dialog = new Dialog(this, R.style.Base_Theme_AppCompat_Dialog);
        dialog.setContentView(R.layout.dialog_logout);
        Button dialogCancel = (Button) dialog.findViewById(R.id.dialogButtonCancel);
        Button dialogOk = (Button) dialog.findViewById(R.id.dialogButtonOK);

        dialogOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                User user = AppDelegate.getInstance().getCurrentUser();
                user.setPassword("");
                user.setLogin("");
                AppDelegate.saveCurrentUser(user);
                fragmentStack.removeAllElements();
                AppDelegate.getSharedPreferences().edit().putString(MAJOR_TOKEN, "").apply();
                AppDelegate.getSharedPreferences().edit().putBoolean(IS_UPGRADE, false).apply();
                Intent logout = new Intent(MainActivity.this, LoginActivity.class);
                logout.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logout);
                dialog.dismiss();
                finish();
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Puts the drawer selection back on the home entry after a cancel.
                navigationView.setCheckedItem(R.id.home);
            }
        });

        dialog.show();
    }

    /**
     * Builds a circular menu of five icon buttons around the floating button, all on the same
     * background. The radius is 140 dp converted to pixels, so a screen density of 2.0 gives 280.
     * Opening and closing the menu swaps the button between its two images.
     */
    private void setFloatingMenu() {
        SubActionButton.Builder itemBuilder1 = new SubActionButton.Builder(this);
        itemBuilder1.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView itemIcon = new ImageView(this);
        itemIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_pet));
        SubActionButton.Builder itemBuilder2 = new SubActionButton.Builder(this);
        itemBuilder2.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView itemIcon2 = new ImageView(this);
        itemIcon2.setImageDrawable(getResources().getDrawable(R.drawable.icon_phone));
        SubActionButton.Builder itemBuilder3 = new SubActionButton.Builder(this);
        itemBuilder3.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView itemIcon3 = new ImageView(this);
        itemIcon3.setImageDrawable(getResources().getDrawable(R.drawable.icon_boat));
        SubActionButton.Builder itemBuilder4 = new SubActionButton.Builder(this);
        itemBuilder4.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView itemIcon4 = new ImageView(this);
        itemIcon4.setImageDrawable(getResources().getDrawable(R.drawable.icon_bike));
        SubActionButton.Builder itemBuilder5 = new SubActionButton.Builder(this);
        itemBuilder5.setBackgroundDrawable(getResources().getDrawable(R.drawable.asset_background));
        ImageView itemIcon5 = new ImageView(this);
        itemIcon5.setImageDrawable(getResources().getDrawable(R.drawable.icon_car));
        SubActionButton buttonPet = itemBuilder1.setContentView(itemIcon).build();
        SubActionButton buttonPhone = itemBuilder2.setContentView(itemIcon2).build();
        SubActionButton buttonBoat = itemBuilder3.setContentView(itemIcon3).build();
        SubActionButton buttonBike = itemBuilder4.setContentView(itemIcon4).build();
        SubActionButton buttonCar = itemBuilder5.setContentView(itemIcon5).build();

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        actionMenu = new FloatingActionMenu.Builder(this)
                .addSubActionView(buttonPet)
                .addSubActionView(buttonPhone)
                .addSubActionView(buttonBoat)
                .addSubActionView(buttonBike)
                .addSubActionView(buttonCar)
                .attachTo(actionButton)
                .setRadius((int) (140 * metrics.density))
                .build();


        actionMenu.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                actionButton.setImageResource(R.drawable.fabx);

            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                actionButton.setImageResource(R.drawable.fab);

            }
        });

        actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
        actionButton.setImageResource(R.drawable.fab);
    }

    /**
     * Opens the left drawer when it is closed and closes it when it is open.
     */
    public void toggleMenu() {
        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * Returns the live list, not a copy; it is null until initTrekObjects first runs.
     */
    @Override
    public ArrayList<TrekObj> getAssetTrekList() {
        return assetTrekList;
    }

    @Override
    public android.support.v7.widget.Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The search field takes the title's place, and the drawer is locked so a swipe does not open
     * it while typing. The keyboard is then requested for the field.
     */
    private void showSearch() {
        toolbarLeftButton.setVisibility(View.GONE);
        toolbarTitle.setVisibility(View.INVISIBLE);
        toolbarSearch.setVisibility(View.VISIBLE);
        toolbarSearch.requestFocus();
        toolbarRightButton.setImageResource(R.drawable.ic_close_search);
        setDrawerSwipe(false);
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(toolbarSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Undoes every step of showSearch. Clearing the text also runs the asset filter with empty
     * input through the text watcher.
     */
    private void hideSearch() {
        toolbarLeftButton.setVisibility(View.VISIBLE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarSearch.setVisibility(View.INVISIBLE);
        toolbarSearch.setText("");
        toolbarRightButton.setImageResource(R.drawable.icon_search);
        setDrawerSwipe(true);
        hideKeyboard();

    }

    /**
     * getCurrentFocus returns null when no view has focus; the resulting NullPointerException is
     * caught, and the call then does nothing.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            imm.hideSoftInputFromWindow(getCurrentFocus()
                    .getWindowToken(), 0);
        } catch (NullPointerException e) {
        }
    }

    /**
     * Opens the detail screen for one asset. Search is closed first, the chosen GPS info is stored
     * in AppDelegate, and the floating button is shown as the last-day playback action. Animations
     * are skipped while the push flag is set.
     */
    @Override
    public void onAssetItemClick(GPSInfo gpsInfo) {

        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (toolbarSearch.getVisibility() == View.VISIBLE) {
            hideSearch();
        }
        AppDelegate.getInstance().setCurrentGPSInfo(gpsInfo);

        if (!AppDelegate.getSharedPreferences().getBoolean(IS_FROM_PUSH_LIST, false)) {
            ft.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);

        }
        ft.replace(R.id.container, assetDesrcFgr);
        fragmentStack.push(assetDesrcFgr);
        actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
        actionButton.setImageResource(R.drawable.icon_status_asset);
        actionButton.show();
        ft.commit();
    }

    /**
     * Pushes the tracking screen, where the floating button starts tracking. The button is not
     * shown here, so it keeps the visibility it had on the previous screen.
     */
    @Override
    public void onTrackClick() {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        if (!AppDelegate.getSharedPreferences().getBoolean(IS_FROM_PUSH_LIST, false)) {
            ft.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        }

        ft.replace(R.id.container, trackingFrg);
        fragmentStack.push(trackingFrg);
        actionButton.setImageResource(R.drawable.icon_track_asset);
        ft.commit();
    }

    /**
     * Pushes the date picker, where the floating button builds a playback for the chosen range.
     */
    @Override
    public void onPlayBackClickDateSelecter() {

        FragmentTransaction ft = fragmentManager.beginTransaction();

        ft.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);

        ft.replace(R.id.container, datePickerFrg);
        fragmentStack.push(datePickerFrg);
        actionButton.setImageResource(R.drawable.icon_play_asset_white);
        ft.commit();
    }

    /**
     * Takes a new playback fragment each time, so every run carries its own date arguments.
     */
    @Override
    public void onPlayBackClick(Fragment playBackFgr) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        ft.replace(R.id.container, playBackFgr);
        fragmentStack.push(playBackFgr);
        actionButton.setImageResource(R.drawable.icon_play_asset_white);
        ft.commit();
    }

    /**
     * Pushes the edit screen, where the floating button runs the fragment's doWork.
     */
    @Override
    public void onEditClick() {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.setCustomAnimations(R.animator.hyperspace_out, R.animator.hyperspace_in, R.animator.slide_in_left, R.animator.slide_in_right);
        ft.replace(R.id.container, editFrg);
        fragmentStack.push(editFrg);
        actionButton.setImageResource(R.drawable.icon_edit_asset);
        ft.commit();
    }


    /**
     * The closed lock keeps the drawer shut against swipes while the toolbar shows an arrow or
     * search; the unlocked mode restores swiping.
     */
    @Override
    public void setDrawerSwipe(boolean swipe) {
        if (swipe) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Swaps both the icon and the listener, so the left button either acts as back through
     * onBackPressed or opens and closes the drawer.
     */
    @Override
    public void setToolBarArrow(boolean arrow) {
        if (arrow) {
            toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_arrow));
            toolbarLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
            toolbarLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenu();
                }
            });
        }
    }

    @Override
    public void setToolBarTitle(String title) {
        toolbarTitle.setText(title);
    }

    @Override
    public void setToolBarTitleColor(int color) {
        toolbarTitle.setTextColor(color);
    }

    @Override
    public void setSearchVisibility(int visibility) {
        toolbarRightButton.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Back steps through fragmentStack, and an open drawer is only closed. With more than one
     * entry, the leaving screen is cleaned up, then the stack is popped and the new top shown with
     * reversed animations and its floating button state. On the root, a first press shows a hint
     * and a second within 2000 ms leaves.
     */
    @Override
    public void onBackPressed() {
        FragmentTransaction ft = fragmentManager.beginTransaction();

        // With no stack entries, as after the teardown in onNewIntent before the reload, the
        // launch screen opens and this activity is finished.
        if (fragmentStack == null || fragmentStack.size() == 0) {
            startActivity(new Intent(this, LaunchActivity.class));
            finish();
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            if (fragmentStack.size() > 1) {
                ft.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right, R.animator.hyperspace_out, R.animator.hyperspace_in);

                if (fragmentStack.lastElement() instanceof AlarmFragment) {
                    toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
                    alarmSwitch.setVisibility(View.GONE);
                    setDrawerSwipe(true);
                }
                // Leaving the upgrade page unlocks the drawer and runs the version check with the
                // stored tokens. That check may mark the account upgraded and require a new login.
                if (fragmentStack.lastElement() instanceof UpgradeWebView) {

                    setDrawerSwipe(true);
                    String majorToken = AppDelegate.getSharedPreferences().getString(MAJOR_TOKEN, "");
                    String minorToken = AppDelegate.getSharedPreferences().getString(MINOR_TOKEN, "");
                    saveAppVersion(majorToken, minorToken);


                }
                if (fragmentStack.lastElement() instanceof ProfileFragment) {
                    toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
                }

                // Leaving a running playback resets the button, so the next screen does not
                // inherit the selected tint.
                if (fragmentStack.lastElement() instanceof PlayBackFragment && actionButton.isSelected()) {
                    actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
                    actionButton.setSelected(false);
                }
                // Leaving the detail screen ends the push flow, so later screen changes animate
                // again.
                if (fragmentStack.lastElement() instanceof AssetItemDescription) {
                    AppDelegate.getSharedPreferences().edit().putBoolean(IS_FROM_PUSH_LIST, false).apply();

                }
                // The pop must come before the replace, so lastElement below is the screen being
                // returned to.
                fragmentStack.pop();
                ft.replace(R.id.container, fragmentStack.lastElement()).commit();

                if (fragmentStack.lastElement() instanceof HomeFragment) {
                    actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
                    navigationView.setCheckedItem(R.id.home);
                    actionButton.hide();

                }
                if (fragmentStack.lastElement() instanceof AssetItemDescription) {
                    actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
                    actionButton.setImageResource(R.drawable.icon_status_asset);
                }
                if (fragmentStack.lastElement() instanceof DatePickerFragment) {
                    actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
                    actionButton.setImageResource(R.drawable.icon_play_asset_white);
                }
                if (fragmentStack.lastElement() instanceof ProfileFragment) {
                    toolbarLeftButton.setImageDrawable(getResources().getDrawable(R.drawable.icon_menu));
                    actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
                    actionButton.setImageResource(R.drawable.icon_user_profile);
                    actionButton.show();
                    // The left button may still carry the back-arrow listener from
                    // setToolBarArrow, so the drawer toggle is restored along with the menu icon.
                    toolbarLeftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            toggleMenu();
                        }
                    });

                    navigationView.setCheckedItem(R.id.profile);

                }

            } else {
                // Example: a first press sets the flag and shows the hint, and a second press
                // within 2000 ms passes to the default handling and leaves. Otherwise the delayed
                // task resets the flag, and the next press shows the hint again.
                if (doubleBackToExitPressedOnce) {
                    super.onBackPressed();
                } else {
                    doubleBackToExitPressedOnce = true;
                    Snackbar.make(findViewById(R.id.snackbarPosition), R.string.double_click, Snackbar.LENGTH_INDEFINITE).show();
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            doubleBackToExitPressedOnce = false;
                        }
                    }, 2000);
                }
            }
        }
    }

    @Override
    public EditText getToolBarSearch() {
        return toolbarSearch;
    }

    /**
     * false greys out the playback button and stops clicks. true restores the normal tint, clears
     * the selected state and allows clicks. The icon is the same in both.
     */
    @Override
    public void setCheckFabPlayBack(boolean status) {
        if (!status) {
            actionButton.setImageResource(R.drawable.icon_play_asset_white);
            actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.gray)));
            actionButton.setClickable(false);
        } else {
            actionButton.setImageResource(R.drawable.icon_play_asset_white);
            actionButton.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.main_text_color)));
            actionButton.setSelected(false);
            actionButton.setClickable(true);
        }
    }

    /**
     * Logs in again to reload the user, using a Gson that reads User through the custom
     * Deserializer. With the refresh flag set the credentials come from preferences, otherwise
     * from the held user, which must then be non-null. A failed call is ignored and nothing
     * changes.
     */
    @Override
    public void refreshUser() {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(User.class, new Deserializer())
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);

        if (AppDelegate.getSharedPreferences().getBoolean(USER_IS_NULL, false)) {
            log = AppDelegate.getSharedPreferences().getString(USER_LOGIN, "");
            pass = AppDelegate.getSharedPreferences().getString(USER_PASSWORD, "");
        } else {
            log = user.login;
            pass = user.password;
        }
        Call<User> call = serviceApi.login(log, pass);
        call.enqueue(new Callback<User>() {
            @Override
            public void onResponse(Response<User> response) {
                if (response.body() != null) {

                    // The login and password that were sent are copied onto the new user object,
                    // so a later refresh or password change can reuse them from it.
                    user = response.body();
                    user.login = log;
                    user.password = pass;
                    AppDelegate.getInstance().setCurrentUser(user);

                    // With the flag set, the asset list is built only after positions arrive,
                    // inside getGPSInfo. Otherwise it is built first, so getGPSInfo can write
                    // speed and time into it.
                    if (AppDelegate.getSharedPreferences().getBoolean(USER_IS_NULL, false)) {
                        getGPSInfo(user);
                    } else {
                        initTrekObjects();
                        getGPSInfo(user);
                    }

                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Requests position records for the user's assets by id, column 0 of user.assetList, sent as a
     * JSON array string: ids 7 and 9 become ["7","9"]. Each returned row is a JSON array of at
     * least 23 values, read by position into a GPSInfo. Failures are ignored, and the previous
     * list in AppDelegate is kept.
     */
    private void getGPSInfo(User user) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        ArrayList<String> arrayList = new ArrayList<>();

        for (int i = 0; i < user.assetList.size(); i++) {
            arrayList.add(user.assetList.get(i).get(0));
        }
        Call<ArrayList<JsonArray>> call = serviceApi.getTrakObject(new Gson().toJsonTree(arrayList).toString());
        call.enqueue(new Callback<ArrayList<JsonArray>>() {
            @Override
            public void onResponse(Response<ArrayList<JsonArray>> response) {
                if (response.body() != null) {
                    ArrayList<GPSInfo> gpsInfos = new ArrayList<>();
                    for (int i = 0; i < response.body().size(); i++) {
                        GPSInfo gpsInfo = new GPSInfo();
                        // toString of a JSON string value keeps its quotes, so every double quote
                        // is stripped: a value written as "12.5" with quotes becomes 12.5.
                        gpsInfo.id = response.body().get(i).get(0).toString().replaceAll("\"", "");
                        gpsInfo.imei = response.body().get(i).get(1).toString().replaceAll("\"", "");
                        gpsInfo.protocolClass = response.body().get(i).get(2).toString().replaceAll("\"", "");
                        gpsInfo.positionType = response.body().get(i).get(3).toString().replaceAll("\"", "");
                        gpsInfo.dataType = response.body().get(i).get(4).toString().replaceAll("\"", "");
                        gpsInfo.positionTime = response.body().get(i).get(5).toString().replaceAll("\"", "");
                        gpsInfo.sysTime = response.body().get(i).get(6).toString().replaceAll("\"", "");
                        gpsInfo.staticTime = response.body().get(i).get(7).toString().replaceAll("\"", "");
                        gpsInfo.isRealTime = response.body().get(i).get(8).toString().replaceAll("\"", "");
                        gpsInfo.isLocated = response.body().get(i).get(9).toString().replaceAll("\"", "");
                        gpsInfo.satelliteSignal = response.body().get(i).get(10).toString().replaceAll("\"", "");
                        gpsInfo.gsmSignal = response.body().get(i).get(11).toString().replaceAll("\"", "");
                        gpsInfo.lat = response.body().get(i).get(12).toString().replaceAll("\"", "");
                        gpsInfo.lng = response.body().get(i).get(13).toString().replaceAll("\"", "");
                        gpsInfo.alt = response.body().get(i).get(14).toString().replaceAll("\"", "");
                        gpsInfo.direct = response.body().get(i).get(15).toString().replaceAll("\"", "");
                        gpsInfo.speed = response.body().get(i).get(16).toString().replaceAll("\"", "");
                        gpsInfo.mileage = response.body().get(i).get(17).toString().replaceAll("\"", "");
                        gpsInfo.launchHours = response.body().get(i).get(18).toString().replaceAll("\"", "");
                        gpsInfo.alerts = response.body().get(i).get(19).toString().replaceAll("\"", "");
                        gpsInfo.status = response.body().get(i).get(20).toString().replaceAll("\"", "");
                        gpsInfo.originalAlerts = response.body().get(i).get(21).toString().replaceAll("\"", "");
                        gpsInfo.originalStatus = response.body().get(i).get(22).toString().replaceAll("\"", "");

                        // Without the flag, assetTrekList already exists, and speed and time go
                        // into the entry at the same index. The response rows must then be no more
                        // than the trek objects and in their order.
                        if (!AppDelegate.getSharedPreferences().getBoolean(USER_IS_NULL, false)) {
                            assetTrekList.get(i).speed = gpsInfo.speed;
                            assetTrekList.get(i).positionTime = gpsInfo.positionTime;
                        }

                        gpsInfos.add(gpsInfo);
                    }

                    // Positions are stored before initTrekObjects runs on the push path, since it
                    // reads speed and time from this list.
                    AppDelegate.getInstance().setGpsInfoArrayList(gpsInfos);
                    if (AppDelegate.getSharedPreferences().getBoolean(USER_IS_NULL, false)) {
                        initTrekObjects();
                    }
                    // The home list is refreshed only when home is on top, and not during the push
                    // rebuild, which pushes home itself.
                    if (!AppDelegate.getSharedPreferences().getBoolean(USER_IS_NULL, false) && fragmentStack.size() > 0 && fragmentStack.lastElement() instanceof HomeFragment) {
                        HomeInterface homeInterface = (HomeInterface) homeFrg;
                        homeInterface.refreshList();
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Forwards the switch state to the alarm fragment's switchAll with the same value.
     */
    @Override
    public void switchAll(boolean checked) {
        AlarmFragment alarmFragment = (AlarmFragment) alarmFgr;
        if (checked) {
            alarmFragment.switchAll(true);
        } else {
            alarmFragment.switchAll(false);
        }
    }

    /**
     * Enables or blocks taps on the alarm switch; this changes only whether it can be clicked, not
     * its checked state.
     */
    @Override
    public void makeSwitchClickable(boolean checked) {
        if (checked) {
            alarmSwitch.setClickable(true);
        } else {
            alarmSwitch.setClickable(false);
        }
    }

    /**
     * A change of checked state here also triggers the listener from onCreate, so switchAll runs
     * with the same value.
     */
    @Override
    public void makeSwitchChecked(boolean checked) {
        if (checked) {
            alarmSwitch.setChecked(true);
        } else {
            alarmSwitch.setChecked(false);
        }
    }

    /**
     * Clears the push flag, so a later launch animates screen changes again.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppDelegate.getSharedPreferences().edit().putBoolean(IS_FROM_PUSH_LIST, false).apply();
    }

    /**
     * Checks the account version with the two stored tokens and a random number from 1 to
     * 1000000000, since nextInt gives 0 to 999999999 before the plus one. Only a MajorCode of 000
     * leads to reading Data. The upgraded value sets the flag and shows a dialog that can only be
     * closed by logging out; any other value clears the flag. Missing fields end in a logged
     * JSONException, and an empty body or failed call shows a login error toast.
     */
    private void saveAppVersion(String majorToken, String minorToken) {
        Gson gson = new GsonBuilder()
                .create();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL_FOR_GCM)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        long randomLong = new Random().nextInt(1000000000) + 1;
        Call<JsonObject> call = serviceApi.getAppVersion(majorToken, minorToken, randomLong);
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                if (response.body() != null) {
                    Log.d(TAG, " message response: " + response.body().toString());
                    try {
                        // The Gson object is turned back into text and reparsed with org.json so
                        // getString can read the two fields.
                        JSONObject jsonObject = new JSONObject(response.body().toString());
                        String code = jsonObject.getString("MajorCode");
                        if (code.equals("000")) {
                            String appVersion = jsonObject.getString("Data");
                            if (appVersion.equals(IS_PRO_VERSION)) {

                                AppDelegate.getSharedPreferences().edit().putBoolean(IS_UPGRADE, true).apply();
                                final Dialog dialog = new Dialog(MainActivity.this, R.style.Base_Theme_AppCompat_Dialog);
                                dialog.setContentView(R.layout.dialog_change_versionapp);
                                dialog.setCancelable(false);
                                Button dialogOk = (Button) dialog.findViewById(R.id.dialogButtonOK);

                                // Confirming does the same as the logout dialog, including
                                // clearing the upgrade flag just set, then opens login and
                                // finishes this activity.
                                dialogOk.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        User user = AppDelegate.getInstance().getCurrentUser();
                                        user.setPassword("");
                                        user.setLogin("");
                                        AppDelegate.saveCurrentUser(user);
                                        fragmentStack.removeAllElements();
                                        AppDelegate.getSharedPreferences().edit().putString(MAJOR_TOKEN, "").apply();
                                        AppDelegate.getSharedPreferences().edit().putBoolean(IS_UPGRADE, false).apply();
                                        Intent logout = new Intent(MainActivity.this, LoginActivity.class);
                                        logout.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(logout);
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                                dialog.show();
                            } else {
                                AppDelegate.getSharedPreferences().edit().putBoolean(IS_UPGRADE, false).apply();
                            }
                            Log.e(TAG, appVersion);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(MainActivity.this, getString(R.string.unable_to_login), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Toast.makeText(MainActivity.this, getString(R.string.unable_to_login), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
