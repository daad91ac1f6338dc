/*
 * Sets up process-wide services when the app starts: the analytics helper, the Mobile Ads SDK with
 * an empty completion callback, and compat loading of vector drawables from resources.
 */
package com.obsalio.chatenglish.activity;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import app.util.AnalyticsHelper;

import com.google.android.gms.ads.MobileAds;

public class MyApp extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsHelper.init(this);
        MobileAds.initialize(this, initializationStatus -> {
        });
        // allow vector drawables to be loaded from resources
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
