/*
 * Application entry point: onCreate starts Crashlytics through Fabric, then creates the
 * AppDelegate singleton once per process.
 */
package com.obnonex.ttclive.Tools;

import android.app.Application;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class QuikTrakApp extends Application {


    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        AppDelegate.create(this);
    }



}
