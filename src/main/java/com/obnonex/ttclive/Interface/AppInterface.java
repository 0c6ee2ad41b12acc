/*
 * The contract the main activity offers its fragments covers toolbar title, colour, arrow, search
 * field and visibility. It also covers the edit, track, asset-item, back and playback handlers,
 * the asset trek list, user refresh, the floating button and drawer swipe.
 */
package com.obnonex.ttclive.Interface;

import android.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.obnonex.ttclive.Models.GPSInfo;
import com.obnonex.ttclive.Models.TrekObj;

import java.util.ArrayList;

/*
 * This activity interface used to organize  main activity methods
 * */
public interface AppInterface {

    void setToolBarTitle(String title);

    void setToolBarTitleColor(int color);

    void setToolBarArrow(boolean isArrow);

    void setSearchVisibility(int visibility);

    void onEditClick();

    void onTrackClick();

    void onAssetItemClick(GPSInfo item);

    void onBackPressed();

    void setCheckFabPlayBack(boolean isCheck);

    void onPlayBackClick(Fragment fragment);

    void onPlayBackClickDateSelecter();

    ArrayList<TrekObj> getAssetTrekList();

    Toolbar getToolbar();

    EditText getToolBarSearch();

    void refreshUser();

    void initFloatButton();

    void setDrawerSwipe(boolean enabled);
}
