/*
 * Shows an editable form for the asset whose id matches the app-wide current GPSInfo, prefilled
 * from the holder activity's TrekObj list. When the holder calls doWork, the ten field texts are
 * captured once and sent together with the asset id and the user code. Only a non-null response
 * body copies them into the TrekObj, into the current user's matching raw asset row, and into the
 * current GPSInfo's name. The activity must implement AppInterface, and a current GPSInfo with a
 * matching asset must exist before the view is created.
 */
package com.obnonex.ttclive.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.Interface.EditInterface;
import com.obnonex.ttclive.Interface.ServiceApi;
import com.obnonex.ttclive.Models.GPSInfo;
import com.obnonex.ttclive.Models.TrekObj;
import com.obnonex.ttclive.Models.User;
import com.obnonex.ttclive.R;
import com.obnonex.ttclive.Tools.AppDelegate;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.ArrayList;

import retrofit.Call;
import retrofit.Callback;
import retrofit.GsonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

/**
 * Edits the current asset's details; doWork sends them to the server.
 */
public class EditFragment extends Fragment implements EditInterface {
    private static final String TAG = "EditFragment";
    private static final String BASE_URL = "https://new.tracker.example";

    private MaterialEditText name;
    private MaterialEditText speedUnit;
    private MaterialEditText initMileage;
    private MaterialEditText initAccHours;
    private MaterialEditText tag;
    private MaterialEditText attr1;
    private MaterialEditText attr2;
    private MaterialEditText attr3;
    private MaterialEditText attr4;
    private MaterialEditText attr5;

    private AppInterface fragmentHolder;
    private TrekObj trekObj;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails at attach, with the activity's description as the message, when the activity
            // does not implement AppInterface.
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit, container, false);
        findViews(view);

        // The current asset is the one whose status is open, from the list or from a push.
        GPSInfo gpsInfo = AppDelegate.getInstance().getCurrentGPSInfo();
        // There is no break, so if several assets share the id the last one wins. The form can
        // only be filled when one matches, since trekObj is read directly below.
        for (TrekObj asset : fragmentHolder.getAssetTrekList()) {
            if (asset.id.equals(gpsInfo.id)) {
                trekObj = asset;
            }
        }
        name.setText(trekObj.name);
        speedUnit.setText(trekObj.speedUnit);
        initMileage.setText(trekObj.initMileage);
        initAccHours.setText(trekObj.initAccHours);
        tag.setText(trekObj.tag);
        attr1.setText(trekObj.attr1);
        attr2.setText(trekObj.attr2);
        attr3.setText(trekObj.attr3);
        attr4.setText(trekObj.attr4);
        attr5.setText(trekObj.attr5);
        return view;
    }

    private void findViews(View view) {
        name = (MaterialEditText) view.findViewById(R.id.edit_name_field);
        speedUnit = (MaterialEditText) view.findViewById(R.id.edit_speed_unit_field);
        initMileage = (MaterialEditText) view.findViewById(R.id.edit_init_mileage_field);
        initAccHours = (MaterialEditText) view.findViewById(R.id.edit_init_acc_hours_field);
        tag = (MaterialEditText) view.findViewById(R.id.edit_tag_field);
        attr1 = (MaterialEditText) view.findViewById(R.id.edit_attr1_field);
        attr2 = (MaterialEditText) view.findViewById(R.id.edit_attr2_field);
        attr3 = (MaterialEditText) view.findViewById(R.id.edit_attr3_field);
        attr4 = (MaterialEditText) view.findViewById(R.id.edit_attr4_field);
        attr5 = (MaterialEditText) view.findViewById(R.id.edit_attr5_field);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Puts the holder's chrome into the edit-screen state: drawer swipe off, a back arrow, and
        // the search box hidden.
        fragmentHolder.initFloatButton();
        fragmentHolder.setToolBarTitle(getString(R.string.edit_asset));
        fragmentHolder.getToolbar().setBackgroundColor(getResources().getColor(R.color.white));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.cube_title));
        fragmentHolder.setDrawerSwipe(false);
        fragmentHolder.setToolBarArrow(true);
        fragmentHolder.setSearchVisibility(View.INVISIBLE);
    }

    @Override
    public void doWork() {
        // Snapshot taken before the async call, so typing after doWork changes neither what is
        // sent nor what is written back on success. The order matches the updateAssetInfo
        // arguments and the assignments below: values[0] is name, through values[9], which is
        // attr5.
        final String[] values = {name.getText().toString(), speedUnit.getText().toString(),
                initMileage.getText().toString(), initAccHours.getText().toString(), tag.getText().toString(),
                attr1.getText().toString(), attr2.getText().toString(), attr3.getText().toString(),
                attr4.getText().toString(), attr5.getText().toString()};
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        ServiceApi serviceApi = retrofit.create(ServiceApi.class);
        final User user = AppDelegate.getInstance().getCurrentUser();
        // Captured in a final local so the callback updates the asset that was sent, even if
        // trekObj changes before the answer arrives.
        final TrekObj asset = trekObj;
        Call<TrekObj> call = serviceApi.updateAssetInfo(asset.id, user.code, values[0], values[1], values[2],
                values[3], values[4], values[5], values[6], values[7], values[8], values[9]);
        call.enqueue(new Callback<TrekObj>() {
            @Override
            public void onResponse(Response<TrekObj> response) {
                // A null body counts as failure and leaves every local copy unchanged.
                if (response.body() != null) {
                    asset.name = values[0];
                    asset.speedUnit = values[1];
                    asset.initMileage = values[2];
                    asset.initAccHours = values[3];
                    asset.tag = values[4];
                    asset.attr1 = values[5];
                    asset.attr2 = values[6];
                    asset.attr3 = values[7];
                    asset.attr4 = values[8];
                    asset.attr5 = values[9];
                    // The user's asset rows feed the list when it is built again (indexes as in
                    // MainActivity.initTrekObjects).
                    for (ArrayList<String> row : user.assetList) {
                        // Every row whose first value equals the asset id is updated, not just the
                        // first one.
                        if (row.get(0).equals(asset.id)) {
                            row.set(2, asset.name);
                            row.set(3, asset.tag);
                            row.set(5, asset.speedUnit);
                            row.set(7, asset.initMileage);
                            row.set(8, asset.initAccHours);
                            // Copies attr1 to attr5 into row indexes 13 to 17: i = 0 writes
                            // values[5] to index 13, and i = 4 writes values[9] to index 17.
                            for (int i = 0; i < 5; i++) {
                                row.set(13 + i, values[5 + i]);
                            }
                        }
                    }
                    // Keeps the current GPSInfo's name in step, so screens that read it show the
                    // new name.
                    AppDelegate.getInstance().getCurrentGPSInfo().name = asset.name;
                    showMessage(R.string.update_asset);
                    // Navigates back only while this fragment is in the foreground, so an answer
                    // that arrives after the user left does not pop some other screen.
                    if (isResumed()) {
                        fragmentHolder.onBackPressed();
                    }
                } else {
                    showMessage(R.string.fail_update_asset);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(TAG, "Throwable: " + t.toString());
                // The server is given no second try; the form keeps the typed values, so doWork
                // can simply be called again.
                showMessage(R.string.fail_update_asset);
            }
        });
    }

    private void showMessage(int messageId) {
        // Callbacks can run after the fragment detaches, when getActivity is null, and the message
        // is then dropped. The Snackbar anchors to the snackbarPosition view in the activity
        // layout.
        if (getActivity() != null) {
            Snackbar.make(getActivity().findViewById(R.id.snackbarPosition), messageId, Snackbar.LENGTH_SHORT).show();
        }
    }
}
