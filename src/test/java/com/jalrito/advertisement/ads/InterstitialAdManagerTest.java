/*
 * Exercises InterstitialAdManager through its listener, the session cap in AdSessionManager, and
 * the analytics event it logs for each shown ad. The listener in heard records callbacks in the
 * order they arrive. lastShownNetwork reads the item name of the newest logged bundle, so it must
 * be called right after the show being checked. prepareSequence followed by idle is what triggers
 * the ready callback. show followed by idle triggers closed and uses up the ad.
 */
package com.jalrito.advertisement.ads;

import static com.jalrito.advertisement.AdsHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalrito.advertisement.AdsHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdManagerTest {
    private AppCompatActivity activity;
    private final List<String> heard = new ArrayList<>();
    private InterstitialAdManager manager;
    private AdSessionManager sessions;

    @Before
    public void setUp() {
        activity = AdsHost.activity();
        sessions = new AdSessionManager(activity);
        // Cleared first, so each test starts with no session, whatever state the manager has
        // stored.
        sessions.clearSession();
        manager = new InterstitialAdManager(activity).setListener(new InterstitialAdManager.InterstitialListener() {
            @Override
            public void onAdClosed() {
                heard.add("closed");
            }

            @Override
            public void onAdReady() {
                heard.add("ready");
            }
        });
    }

    /** The network whose interstitial was last shown, as the app logs it. */
    private String lastShownNetwork() {
        List<Bundle> events = FirebaseAnalytics.getInstance(activity).getLoggedParams();
        // Only the last logged bundle counts, because earlier shows in the same test log events as
        // well.
        return events.get(events.size() - 1).getString("item_name");
    }

    @Test
    public void aBreakShowsTheLoadedAdOnlyWhenTheCapAllowsAndTellsWhenItCloses() {
        manager.prepareSequence();
        idle();
        assertEquals(List.of("ready"), heard);
        // The ad is loaded and no session is running, so the cap allows a show.
        assertTrue(manager.shouldShow(sessions));

        sessions.startSession();
        // An active session blocks the ad; ending it lifts the block again.
        assertFalse(manager.shouldShow(sessions));
        sessions.endSession();
        assertTrue(manager.shouldShow(sessions));

        manager.show();
        idle();
        assertEquals(List.of("ready", "closed"), heard);
        assertEquals("INTERSTITIAL_ADMOB", lastShownNetwork());
        // a shown ad is used up
        assertFalse(manager.shouldShow(sessions));
    }

    @Test
    public void bannedNetworksAreSkippedAndPremiumUsersGetNothing() {
        AdsHost.ban(activity, "admob_interstitial");
        manager.prepareSequence();
        idle();
        manager.show();
        idle();
        assertEquals("INTERSTITIAL_FACEBOOK", lastShownNetwork());

        AdsHost.ban(activity, "facebook_interstitial");
        // Bans accumulate in the stored preferences. With both the AdMob and Facebook units
        // banned, the only interstitial that can show under order 213455 comes from MoPub.
        AdsHost.order(activity, 213455);
        manager.prepareSequence();
        idle();
        manager.show();
        idle();
        assertEquals("INTERSTITIAL_MOPUB", lastShownNetwork());

        heard.clear();
        AdsHost.prefs(activity).edit().putBoolean("premium", true).apply();
        manager.prepareSequence();
        idle();
        // For premium users prepareSequence never calls onAdReady, so the list stays empty after
        // being cleared.
        assertEquals(List.of(), heard);
        assertFalse(manager.shouldShow(sessions));
    }
}
