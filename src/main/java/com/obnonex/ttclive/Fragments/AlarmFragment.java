/*
 * Shows eleven alarm toggles, loads their state from a bit mask kept in shared preferences, and
 * sends a new mask to a remote service on save. onCreateView binds the views, reads the mask
 * either as a string the server supplied or as a long the app stored, and prepareAlarmViewByPushes
 * turns it into check states, where a bit present in the mask means unchecked. A row click flips
 * its toggle. Save sums the push values of the unchecked toggles, stores that locally, posts it
 * with Retrofit, and covers the screen with an overlay until the callback either goes back or
 * hands control back to the user.
 */
package com.obnonex.ttclive.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.obnonex.ttclive.CustomViews.MyImageView;
import com.obnonex.ttclive.Interface.AlarmInterface;
import com.obnonex.ttclive.Interface.ServiceApi;
import com.obnonex.ttclive.MainActivity;
import com.obnonex.ttclive.R;
import com.obnonex.ttclive.Tools.AppDelegate;
import com.obnonex.ttclive.Tools.PushNotifications;

import java.util.ArrayList;
import java.util.List;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class AlarmFragment extends Fragment {
    private static final String TAG = "ALARM_FRAGMENT";

    /**
     * IS_ALARMS_FROM_SERVER chooses which key holds the current mask: ALERT_NOTICE_CONFIG as a
     * string, or ALARMS_FROM_APP as a long.
     */
    public final static String IS_ALARMS_FROM_SERVER = "is_alarms_from_server";
    public final static String ALERT_NOTICE_CONFIG = "alert_notice_config";
    public final static String ALARMS_FROM_APP = "alarms_from_app";
    public final static String USER_CODE = "user_code";
    public static final String PREF_GCM_SENT_TOKEN_CURRENT = "pref_gcm_sent_token_current";
    private static final String BASE_URL_FOR_GCM = "https://api.alarms-service.example";

    @BindView(R.id.alarm_imageview_one)
    public MyImageView alarm_one;
    @BindView(R.id.alarm_imageview_two)
    public MyImageView alarm_two;
    @BindView(R.id.alarm_imageview_three)
    public MyImageView alarm_three;
    @BindView(R.id.alarm_imageview_four)
    public MyImageView alarm_four;
    @BindView(R.id.alarm_imageview_five)
    public MyImageView alarm_five;
    @BindView(R.id.alarm_imageview_six)
    public MyImageView alarm_six;
    @BindView(R.id.alarm_imageview_seven)
    public MyImageView alarm_seven;
    @BindView(R.id.alarm_imageview_eight)
    public MyImageView alarm_eight;
    @BindView(R.id.alarm_imageview_nine)
    public MyImageView alarm_nine;
    @BindView(R.id.alarm_imageview_ten)
    public MyImageView alarm_ten;
    @BindView(R.id.alarm_imageview_eleven)
    public MyImageView alarm_eleven;

    @BindView(R.id.alarm_save_progressbar)
    public ProgressBar progressBar;
    @BindView(R.id.alarm_overlay)
    public View alarm_overlay_view;
    @BindView(R.id.alarm_main_view)
    public View alarm_main_view;

    /**
     * The same view objects as alarm_one to alarm_eleven, gathered so switchAll and the mask loops
     * can treat them together.
     */
    @BindViews({R.id.alarm_imageview_one, R.id.alarm_imageview_two, R.id.alarm_imageview_three, R.id.alarm_imageview_four, R.id.alarm_imageview_five,
                R.id.alarm_imageview_six, R.id.alarm_imageview_seven, R.id.alarm_imageview_eight, R.id.alarm_imageview_nine, R.id.alarm_imageview_ten,
                R.id.alarm_imageview_eleven})
    protected List<MyImageView> listImageViews;

    /**
     * alarmActivity and mainActivity are one activity object seen through two types: one drives
     * the "all" switch, the other handles going back.
     */
    private AlarmInterface alarmActivity;
    /**
     * Set in onCreateView and used in onDestroyView to clear every bound field.
     */
    private Unbinder unbinder;
    private MainActivity mainActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity that is not both an AlarmInterface and a MainActivity fails with a
        // ClassCastException here.
        this.alarmActivity = (AlarmInterface) activity;
        this.mainActivity = (MainActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.alarm_layout, container, false);
        // Binding has to come first because prepareAlarmViewByPushes below reads listImageViews.
        unbinder = ButterKnife.bind(this, view);

        long alarmMask;

        // The flag defaults to false, so with no stored flag the mask comes from ALARMS_FROM_APP,
        // which defaults to 0, meaning every toggle checked.
        if (AppDelegate.getSharedPreferences().getBoolean(IS_ALARMS_FROM_SERVER, false)) {
            /**Если сипользованы PusheNotifications - черпаем информацию о них здесь*/
            alarmMask = Long.valueOf(AppDelegate.getSharedPreferences().getString(ALERT_NOTICE_CONFIG, ""));
            Log.e(TAG, "alarms_FROM_SERVER - " + alarmMask);
        } else {
            /**ищем ранее сохраненный массив пушей*/
            alarmMask = AppDelegate.getSharedPreferences().getLong(ALARMS_FROM_APP, 0);
            Log.e(TAG, "alarms_FROM_APP - " + alarmMask);
        }
        prepareAlarmViewByPushes(alarmMask);
        return view;
    }

    /**Проверяем размер массива. Если массив != 0, то проходим по всем приемопередачам
     * и кого нет в массиве - тому toggle оставляем чекнутым (true). Если таких нет - switch, который включает
     * "все включить/отключить", чекаем*/
    protected void prepareAlarmViewByPushes (long alarmMask) {
        //Проверяем размер массива. Если массив != 0, то проходим по всем приемопередачам
        if (alarmMask != 0L) {
            // Non-zero mask: the "all" switch is unchecked and made clickable, every toggle is
            // checked, and then each toggle whose push value belongs to a push present in the mask
            // is unchecked; with mask 5 and pushes valued 1 and 4, those two toggles end up
            // unchecked and the rest stay checked.
            alarmActivity.makeSwitchChecked(false);
            alarmActivity.makeSwitchClickable(true);
            switchAll(true);

            for (PushNotifications push : getPresentListPushes(alarmMask)) {
                for (MyImageView m : listImageViews) {
                        if (push.getPushValue() == m.getPushValue()) m.setChecked(false);
                }
            }
        } else {
            // Zero mask: no push is excluded, so every toggle and the "all" switch are checked;
            // switch clickability is left unchanged here.
            switchAll(true);
            alarmActivity.makeSwitchChecked(true);
        }
    }

    /**подготавливаем лист push_битов для парсинга битовой маски*/
    protected List<PushNotifications> getPresentListPushes (long alarmMask) {
        // Returns every PushNotifications value all of whose bits are set in alarmMask, in enum
        // order; an empty list if none match.
        List<PushNotifications> pList = new ArrayList<>();
        /**берем биты из PushNotifications, проверяем каждый по маске и кладем в массив*/
        for (PushNotifications push : PushNotifications.values()) {
            // For mask 5, a push valued 4 gives 4 & 5 = 4 and is added, while one valued 2 gives 2
            // & 5 = 0 and is skipped.
            if ((push.getPushValue() & alarmMask) == push.getPushValue()) pList.add(push);
        }
        return pList;
    }

    /**подготавливаем пуши для отправки на сервер. Если imageView не в чеке - ему ставится соотв. значение
     * после прохода по всем imageView, значения суммируются и записываются в битовую маску для сервака*/
    protected long preparePushesBeforeSending () {
        // Adds up the push values of the unchecked toggles, the inverse of
        // prepareAlarmViewByPushes; with unchecked values 1 and 4 the result is 5, and with none
        // it is 0.
        long features = 0L;
        for (MyImageView m : listImageViews) {
            if (!m.isChecked()) features += m.getPushValue();
        }
        return features;
    }

    /**отправляем пуши на сервер*/
    protected void sendPushesOnServer(long features) {
        String userCode = AppDelegate.getSharedPreferences().getString(USER_CODE, "");
        String currentToken = AppDelegate.getSharedPreferences().getString(PREF_GCM_SENT_TOKEN_CURRENT, "");
        // Missing preferences give empty strings, which are sent as they are; the two edits that
        // follow switch later loads to the locally stored mask.
        Log.e(TAG, userCode + "\n" + currentToken + "\n features ====" + features);

        //пуши будут использоваться локальные, а не с сервера
        AppDelegate.getSharedPreferences().edit().putBoolean(IS_ALARMS_FROM_SERVER, false).apply();
        //переопределяем на фрагменте пуши
        AppDelegate.getSharedPreferences().edit().putLong(ALARMS_FROM_APP, features).apply();

        // The preferences above are written before the request is made, so the next onCreateView
        // shows this mask whether or not the server accepts it.
        Gson gson = new GsonBuilder().create();
        // A Retrofit client with a Gson converter is built on every save, so the JSON reply is
        // parsed into a JsonObject.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(BASE_URL_FOR_GCM)
                            .addConverterFactory(GsonConverterFactory.create(gson))
                            .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        // The mask goes to the service as its decimal string, for example "5".
        Call<JsonObject> call = serviceApi.sendUserPushes(userCode, currentToken, String.valueOf(features));

        // enqueue returns at once and reports back later through onResponse or onFailure; until
        // then the overlay set by saveAlarmSettings blocks input.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Response<JsonObject> response) {
                if (getView() == null) {
                    return;  // the user has left the screen, its views are unbound
                }
                // A non-null body counts as success: the overlay is hidden and the fragment is
                // left through back navigation; a null body takes the same failure path as
                // onFailure.
                if (response.body() != null) {
                    progressBar.setVisibility(View.GONE);
                    alarm_overlay_view.setVisibility(View.GONE);
                    mainActivity.onBackPressed();
                    Log.e(TAG, " message response: " + response.body().toString());
                } else {
                    onSaveFailed();
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "ERRRROR");
                // Only runs while the view exists, because onSaveFailed writes to bound fields
                // that unbind has nulled.
                if (getView() != null) {
                    onSaveFailed();
                }
            }
        });
    }

    /** The server did not take the settings: says so and gives the screen back, to save again. */
    private void onSaveFailed() {
        // Reverses what saveAlarmSettings did before sending, then shows the error message, so the
        // user can change the toggles and save again.
        progressBar.setVisibility(View.GONE);
        alarm_overlay_view.setVisibility(View.GONE);
        setClickableBack(alarm_main_view);
        alarmActivity.makeSwitchClickable(true);
        Toast.makeText(getActivity(), R.string.somethings_wrong, Toast.LENGTH_SHORT).show();
    }

    @OnClick ({R.id.alarm_row_one, R.id.alarm_row_two, R.id.alarm_row_three, R.id.alarm_row_four, R.id.alarm_row_five,
               R.id.alarm_row_six, R.id.alarm_row_seven, R.id.alarm_row_eight, R.id.alarm_row_nine, R.id.alarm_row_ten, R.id.alarm_row_eleven})
    protected void alarmByView (View view) {
        // The clicked row's id picks the toggle to flip; an unknown id leaves every toggle
        // unchanged and only logs.
        switch (view.getId()) {
            case R.id.alarm_row_one: alarm_one.setChecked(alarm_one.isChecked() ? false : true); break;
            case R.id.alarm_row_two: alarm_two.setChecked(alarm_two.isChecked() ? false : true); break;
            case R.id.alarm_row_three: alarm_three.setChecked(alarm_three.isChecked() ? false : true); break;
            case R.id.alarm_row_four: alarm_four.setChecked(alarm_four.isChecked() ? false : true); break;
            case R.id.alarm_row_five: alarm_five.setChecked(alarm_five.isChecked() ? false : true); break;
            case R.id.alarm_row_six: alarm_six.setChecked(alarm_six.isChecked() ? false : true); break;
            case R.id.alarm_row_seven: alarm_seven.setChecked(alarm_seven.isChecked() ? false : true); break;
            case R.id.alarm_row_eight: alarm_eight.setChecked(alarm_eight.isChecked() ? false : true); break;
            case R.id.alarm_row_nine: alarm_nine.setChecked(alarm_nine.isChecked() ? false : true); break;
            case R.id.alarm_row_ten: alarm_ten.setChecked(alarm_ten.isChecked() ? false : true); break;
            case R.id.alarm_row_eleven: alarm_eleven.setChecked(alarm_eleven.isChecked() ? false : true); break;
            default: Log.d(TAG, "Not changed any variant");
        }
    }

    @OnClick (R.id.alarm_save_settings)
    protected void saveAlarmSettings () {
        // Overlay and progress are shown, every view in the main tree stops taking clicks, and the
        // "all" switch is disabled, all before the request, so nothing can change the toggles
        // while it runs.
        progressBar.setVisibility(View.VISIBLE);
        alarm_overlay_view.setVisibility(View.VISIBLE);
        setClickableFalse(alarm_main_view);
        alarmActivity.makeSwitchClickable(false);
        // The mask is read from the toggles at the moment of the click.
        sendPushesOnServer(preparePushesBeforeSending());
    }

    /**
     * Walks the whole view tree depth first; a null view ends that branch.
     */
    private void setClickableFalse(View view) {
        if (view != null) {
            view.setClickable(false);
            if (view instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup)view;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    setClickableFalse(vg.getChildAt(i));
                }
            }
        }
    }

    /** Undoes setClickableFalse: the views with a click listener (the rows, the save button) take clicks again. */
    private void setClickableBack(View view) {
        // Each view takes clicks again only if it has a click listener, so clickable views without
        // one stay disabled after a failed save.
        view.setClickable(view.hasOnClickListeners());
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int i = 0; i < vg.getChildCount(); i++) {
                setClickableBack(vg.getChildAt(i));
            }
        }
    }

    /**простыня для условной отработки по всем imageView*/
    static final ButterKnife.Setter<MyImageView, Boolean> ENABLED = new ButterKnife.Setter<MyImageView, Boolean>() {
        // The index is ignored: every view in the list gets the same value.
        @Override public void set(@NonNull MyImageView view, Boolean value, int index) {
            view.setChecked(value);
        }
    };

    /**Функция проходит по всем imageviews. checked = true - включает все чеки,
     * checked = false - отключает все чеки*/
    public void switchAll (boolean checked) {
        // Both branches amount to applying checked to every toggle in listImageViews.
        if (checked) ButterKnife.apply(listImageViews, ENABLED, true);
        else ButterKnife.apply(listImageViews, ENABLED, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the bound fields are null, which is why the network callbacks check getView()
        // first.
        unbinder.unbind();
    }
}
