/*
 * Starts Firebase and the ad session at launch, counts app openings and applies the saved
 * language, and offers static helpers for analytics and crash reporting. All analytics helpers
 * funnel into logEvent, which reads the analytics instance through a weak reference set in
 * onCreate. The exception helpers write to the debug log and record the throwable with
 * Crashlytics.
 */
package com.jalrito.utilscommon;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.jalrito.advertisement.ads.AdSessionManager;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.lang.ref.WeakReference;

public class MainApplication extends MultiDexApplication {

    /**
     * Filled in onCreate; logEvent drops events without a trace once the referent has been
     * cleared.
     */
    protected static WeakReference<FirebaseAnalytics> analytics;
    private AdSessionManager adManager;


    public static void logError(String message) {
        logEvent("Error", message, "");
    }

    public static void logException(Throwable e) {
        DebugLog.error("com.jalrito.screenrecorder", MediaUtils.stackTraceToString(e));
        FirebaseCrashlytics.getInstance().recordException(e);
    }

    /**
     * The title and message custom keys are set before recordException so that the recorded report
     * carries them.
     */
    public static void logExceptionWithDetails(Throwable e, String error, String message) {
        DebugLog.error("com.jalrito.screenrecorder", MediaUtils.stackTraceToString(e));
        FirebaseCrashlytics.getInstance().setCustomKey("title", error);
        FirebaseCrashlytics.getInstance().setCustomKey("message", message);
        FirebaseCrashlytics.getInstance().recordException(e);

    }

    public static void logAction(String events) {
        logEvent("Action", events, "");
    }

    /**
     * Each call becomes an analytics event named eventname with item_name and posision string
     * params; for example, logAction("tap") sends event Action with item_name tap and an empty
     * posision.
     */
    public static void logEvent(String eventname, String name, String position) {
        FirebaseAnalytics firebaseAnalytics = analytics.get();

        if (firebaseAnalytics != null) {
            Bundle bundle = new Bundle();
            bundle.putString("item_name", name);
            bundle.putString("posision", position);
            firebaseAnalytics.logEvent(eventname, bundle);
        }
    }

    /**
     * Ad helpers use "screen - network" as the position, the screen being the caller's class name.
     * For example, ("netA", "MainActivity") gives "MainActivity - netA".
     */
    public static void logAdEvent(String network, String screen) {
        logEvent("Ads", network, (screen + " - " + network));
    }

    public static void logAdClick(String network, String screen) {
        logEvent("AdsClick", network, (screen + " - " + network));
    }

    public static void logAdFail(String network, String screen) {
        // The network gets a _FAIL suffix, so ("netA", "MainActivity") logs Ads with item_name
        // netA_FAIL and position MainActivity - netA.
        logEvent("Ads", network + "_FAIL", (screen + " - " + network));
    }

    public static void logHomeAdEvent(String network, String screen) {
        logEvent("HomeAds", network, (screen + " - " + network));
    }

    public static void logHomeAdClick(String network, String screen) {
        logEvent("HomeAdsClick", network, (screen + " - " + network));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = new WeakReference<>(FirebaseAnalytics.getInstance(this));
        FirebaseApp.initializeApp(this);
        adManager = new AdSessionManager(getApplicationContext());
        // Each launch starts with a cleared ad session.
        adManager.clearSession();
        // Counts the app's openings, which the premium prompt and the rating offer read.
        new SettingsStore(this).increaseCountOpenApp();
        // Applies the saved language to the application's base context so that resources loaded
        // through it use the chosen locale.
        ThemeManager.getInstance(getApplicationContext()).applyLocale(getBaseContext());
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
}
