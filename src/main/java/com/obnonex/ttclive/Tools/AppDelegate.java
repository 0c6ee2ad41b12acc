/*
 * Process-wide singleton holding the in-memory session: the current user, the tracked object, its
 * GPS info and a list of GPS infos. It must be created once through create, which QuikTrakApp
 * calls in onCreate; getInstance throws before that. Static helpers use the saved Context to reach
 * the private "Quiktrak" preferences file, which stores login, password and a tips flag. It also
 * builds email intents and reads the device's ANDROID_ID.
 */
package com.obnonex.ttclive.Tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;
import android.text.Html;

import com.obnonex.ttclive.Models.GPSInfo;
import com.obnonex.ttclive.Models.TrekObj;
import com.obnonex.ttclive.Models.User;

import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

public class AppDelegate {

    private static final String TAG = "Tools.AppDelegate";
    private static final String PREFERENCES_FILENAME = "Quiktrak";
    private static final String LOGIN_FIELD = "login";
    private static final String PASSWORD_FIELD = "password";


    private static AppDelegate instance;
    /**
     * Set only by create. getSharedPreferences and saveCurrentUser are static but dereference
     * this, so calling them before create throws a NullPointerException.
     */
    private static Context context;

    //Current user
    private User currentUser;
    private TrekObj currentTrakObj;
    private GPSInfo currentGPSInfo;
    private ArrayList<GPSInfo> gpsInfoArrayList;

    private AppDelegate() {

    }

    /**
     * A second call throws RejectedExecutionException, so instance and context are assigned at
     * most once per process.
     */
    public static void create(Context mContext) {
        if (instance != null) throw new RejectedExecutionException(AppDelegate.class.getName() + " cannot be created again.");
        instance = new AppDelegate();
        context = mContext;
    }

    public static AppDelegate getInstance() {
        if (instance == null) throw new RejectedExecutionException(AppDelegate.class.getName() + " not init.");
        return instance;
    }

    /**
     * Stores login and password under fixed keys. apply writes to disk asynchronously.
     */
    public static void saveCurrentUser(User user) {
        SharedPreferences preferences = getSharedPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LOGIN_FIELD, user.getLogin());
        editor.putString(PASSWORD_FIELD, user.getPassword());
        editor.apply();
    }

    public static SharedPreferences getSharedPreferences() {
        // MODE_PRIVATE limits the file to this app's user ID.
        return context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
    }

    public static Context getContext() {
        return context;
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public TrekObj getCurrentTrakObj() {
        return currentTrakObj;
    }

    public void setCurrentTrakObj(TrekObj currentTrakObj) {
        this.currentTrakObj = currentTrakObj;
    }

    public void setCurrentGPSInfo(GPSInfo currentGPSInfo) {
        this.currentGPSInfo = currentGPSInfo;
    }

    public GPSInfo getCurrentGPSInfo() {
        return currentGPSInfo;
    }

    public ArrayList<GPSInfo> getGpsInfoArrayList() {
        return gpsInfoArrayList;
    }

    public void setGpsInfoArrayList(ArrayList<GPSInfo> gpsInfoArrayList) {
        this.gpsInfoArrayList = gpsInfoArrayList;
    }

    /**
     * Shared preferences
     */
    public void dontShowTips() {
        // isShowTips defaults to true, so tips show until this has been called once.
        getSharedPreferences().edit().putBoolean("showTips", false).apply();
    }

    public boolean isShowTips() {
        return  getSharedPreferences().getBoolean("showTips", true);
    }

    /**
     * Methods
     */
    public Intent getSendEmailIntent(String email, String subject, String content, ArrayList<Uri> attachments) {
        // ACTION_SEND_MULTIPLE is used so that a list of attachments can go in EXTRA_STREAM. Each
        // null argument just leaves its extra out.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/html");

        if (email != null)
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        if (subject != null)
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (content != null)
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));

        if (attachments != null)
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);


        return emailIntent;
    }

    /**
     * Reads ANDROID_ID through the given context rather than the stored static one.
     */
    public String getUniquePhoneID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }


}
