package com.jalrito.advertisement;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import androidx.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrito.advertisement.paging.AdFetcher;
import com.jalrito.screenrecorder.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Hosts the ad places in a plain activity until the screens that hold them are in the build, and
 * sets the stored ad settings the way the remote configuration would.
 */
public final class AdsHost {
    private AdsHost() {
    }

    public static AppCompatActivity activity() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        online(activity);
        resetPool();
        return activity;
    }

    public static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** Lets the main thread run what is due within the next second (the local ad answers after 300 ms). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Network order code (100, 200, 300 or six digits) for natives, banners, interstitials and rewarded ads. */
    public static void order(Context context, long code) {
        prefs(context).edit().putLong("choose_native", code).putLong("banner_priority", code)
                .putLong("choose_interstitial", code).putLong("rewarded_sequence", code).apply();
    }

    /** Turns the given ad units off, e.g. ban(ctx, "admob_native", "facebook_native"). */
    public static void ban(Context context, String... units) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String unit : units) editor.putString(unit, "banned");
        editor.apply();
    }

    /** One app the local recommendation can pick. */
    public static void recommend(Context context, String id, String title) {
        prefs(context).edit().putString("recommend_app_json",
                "[{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"description\":\"Try it\"}]").apply();
    }

    /** RecommendManager recommends only while a network is up. */
    private static void online(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** The shared pool is a process-wide singleton: start each test with an empty one. */
    private static void resetPool() {
        try {
            java.lang.reflect.Field instance = AdFetcher.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
