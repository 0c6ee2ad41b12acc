/*
 * Shows a web page in a WebView, loading the URL passed in its arguments under the key "link".
 * onAttach requires the host activity to implement AppInterface and keeps it as fragmentHolder.
 * Arguments must be set before the view is created, because onCreateView reads them with no null
 * check.
 */
package com.obnonex.ttclive.Fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnonex.ttclive.Interface.AppInterface;
import com.obnonex.ttclive.R;

public class UpgradeWebView extends Fragment {
    private static final String TAG = "UpgradeWebView";
    private static final String BASE_URL_FOR_GCM = "http://api.push-service.example";


    private static final String MAJOR_TOKEN = "major_token";
    private static final String MINOR_TOKEN = "minor_token";
    private static final String IS_UPGRADE = "is_upgrade";
    private static final String IS_PRO_FROM_WEBVIEW = "is_pro_from_webview";
    private static final String IS_PRO_VERSION = "PRO_2.0.1";
    private static final String IS_NOR_VERSION = "NOR_2.0.1";


    private AppInterface fragmentHolder;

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

        View v = inflater.inflate(R.layout.fragment_webview, container, false);
        WebView mWebView = (WebView) v.findViewById(R.id.webview);
        // getArguments returns null when setArguments was never called, so the fragment must be
        // created with a Bundle holding "link".
        String url = getArguments().getString("link");
        mWebView.loadUrl(url);
        return v;
    }


    @Override
    public void onDestroyView() {
        // Logged at error level each time the view is torn down, before the superclass cleanup
        // runs.
        Log.e(TAG, "onDestroy");
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
