/*
 * Lists the holder activity's TrekObj assets through an AssetAdapter and lets the activity refresh
 * that list through HomeInterface. A tap finds the GPSInfo with the same id in the app-wide list,
 * copies the asset's icon and name onto it, and hands it to the activity. A pull-down asks the
 * activity to refresh the user. refreshList then reloads the adapter from the activity's list and
 * stops the spinner.
 */
package com.obnonex.ttclive.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obnonex.ttclive.Adapters.AssetAdapter;
import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.Interface.HomeInterface;
import com.obnonex.ttclive.Models.GPSInfo;
import com.obnonex.ttclive.Models.TrekObj;
import com.obnonex.ttclive.R;
import com.obnonex.ttclive.Tools.AppDelegate;

/**
 * The asset list. A tap opens the asset's status; pulling the list down asks for new positions.
 */
public class HomeFragment extends Fragment implements HomeInterface {

    private AppInterface fragmentHolder;
    private AssetAdapter adapter;
    private ListView list;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            fragmentHolder = (AppInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        findViews(view);
        // Uses getAdapter so that the single lazily made instance, which the activity may already
        // hold, is the one shown.
        list.setAdapter(getAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position indexes the adapter's filtered list, so a tap during a search opens the
                // asset shown in that row.
                onAssetClick(getAdapter().getItem(position));
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner keeps turning until refreshList is called.
                fragmentHolder.refreshUser();
            }
        });
        return view;
    }

    private void findViews(View view) {
        list = (ListView) view.findViewById(R.id.home_asset_list);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.home_swipe_refresh);
    }

    private void onAssetClick(TrekObj asset) {
        // Stops at the first GPSInfo with the same id. If none has it, the tap does nothing.
        for (GPSInfo gpsInfo : AppDelegate.getInstance().getGpsInfoArrayList()) {
            if (gpsInfo.id.equals(asset.id)) {
                gpsInfo.icon = asset.icon;
                gpsInfo.name = asset.name;
                fragmentHolder.onAssetItemClick(gpsInfo);
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentHolder.setToolBarTitle(getString(R.string.assets));
        fragmentHolder.getToolbar().setBackgroundColor(getResources().getColor(R.color.white));
        fragmentHolder.setToolBarTitleColor(getResources().getColor(R.color.cube_title));
        fragmentHolder.setSearchVisibility(View.VISIBLE);
        fragmentHolder.setToolBarArrow(false);
        fragmentHolder.setDrawerSwipe(true);
        // Reloads the adapter from the activity's current list each time the screen comes back.
        refreshList();
    }

    @Override
    public AssetAdapter getAdapter() {
        // Created lazily so that getAdapter and refreshList work even before onCreateView has run.
        if (adapter == null) {
            adapter = new AssetAdapter();
        }
        return adapter;
    }

    @Override
    public void refreshList() {
        getAdapter().setAssets(fragmentHolder.getAssetTrekList());
        // Null before the view exists. The assets are still set, so the list is ready when the
        // view appears.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }
}
