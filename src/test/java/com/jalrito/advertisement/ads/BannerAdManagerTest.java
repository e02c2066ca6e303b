/*
 * Checks which view BannerAdManager puts into its container for each network order code, ban list
 * and premium flag. startBanner builds a fresh container for every run, so the child count
 * reflects only that run.
 */
package com.jalrito.advertisement.ads;

import static com.jalrito.advertisement.AdsHost.idle;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrito.advertisement.AdsHost;
import com.jalrito.screenrecorder.R;
import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAdManagerTest {
    private AppCompatActivity activity;
    private RelativeLayout container;

    @Before
    public void setUp() {
        activity = AdsHost.activity();
    }

    private void startBanner() {
        container = new RelativeLayout(activity);
        // The container starts with height 0, so the 50 dp height checked later must have been set
        // by BannerAdManager.
        activity.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        new BannerAdManager(activity, container).startBanner();
        idle();
    }

    @Test
    public void theFirstNetworkInOrderFillsTheBottomBanner() {
        Class<?>[] shown = {com.google.android.gms.ads.AdView.class, com.facebook.ads.AdView.class, MoPubView.class};
        // Matched by index with shown: 100 puts the AdMob view first, 200 the Facebook view and
        // 300 the MoPub view.
        long[] codes = {100, 200, 300};
        for (int i = 0; i < codes.length; i++) {
            AdsHost.order(activity, codes[i]);
            startBanner();
            assertEquals(1, container.getChildCount());
            assertEquals("order " + codes[i], shown[i], container.getChildAt(0).getClass());
        }
        // a phone-sized screen gets the 50 dp banner
        assertEquals((int) (50 * activity.getResources().getDisplayMetrics().density), container.getLayoutParams().height);

        AdsHost.order(activity, 100);
        // With order 100 and the first network's unit banned, the next network in that order fills
        // the banner.
        AdsHost.ban(activity, "admob_banner");
        startBanner();
        assertEquals(com.facebook.ads.AdView.class, container.getChildAt(0).getClass());
    }

    @Test
    public void withEveryNetworkOffTheAppsOwnPromotionIsShownAndPremiumShowsNothing() {
        // With all three units banned, only the recommended app is left to show.
        AdsHost.ban(activity, "admob_banner", "facebook_banner", "mopub_banner");
        AdsHost.recommend(activity, "com.example.other", "Other app");
        startBanner();
        TextView title = container.getChildAt(0).findViewById(R.id.title);
        assertEquals("Other app", title.getText().toString());

        // Premium empties the container even though the ban and recommendation settings from above
        // are still stored.
        AdsHost.prefs(activity).edit().putBoolean("premium", true).apply();
        startBanner();
        assertEquals(0, container.getChildCount());
    }
}
