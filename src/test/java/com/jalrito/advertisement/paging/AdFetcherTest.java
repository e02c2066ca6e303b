/*
 * Checks the AdFetcher pool, which is obtained with the application context. When nothing is
 * ready, obtainAd returns null and starts a fetch; after idling, it hands out a loaded
 * NativeAdLoader only for styles the fetched ads can fill. A premium user gets null even when an
 * ad is ready. refresh starts a new fetch after one that found nothing.
 */
package com.jalrito.advertisement.paging;

import static com.jalrito.advertisement.AdsHost.idle;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.appcompat.app.AppCompatActivity;

import com.jalrito.advertisement.AdsHost;
import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.screenrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFetcherTest {

    @Test
    public void thePoolHandsOutAReadyAdOfTheAskedStyleAndNoneToAPremiumUser() {
        AppCompatActivity activity = AdsHost.activity();
        AdFetcher pool = AdFetcher.getInstance(activity.getApplicationContext());
        // nothing is ready yet and nothing to recommend: none, but the pool starts fetching
        assertNull(pool.obtainAd(NativeAdLoader.AdStyle.FULL));
        idle();

        NativeAdLoader ad = pool.obtainAd(NativeAdLoader.AdStyle.BANNER);
        assertNotNull(ad);
        // showAd returns a view that holds native_ad_view.
        assertNotNull(ad.showAd().findViewById(R.id.native_ad_view));
        // the pool fetched ads with a banner only: a banner-less style gets none
        assertNull(pool.obtainAd(NativeAdLoader.AdStyle.MINI));

        AdsHost.prefs(activity).edit().putBoolean("premium", true).apply();
        // Premium is set only after an ad is ready and still yields null, so the premium flag is
        // read on each obtainAd call.
        assertNull(pool.obtainAd(NativeAdLoader.AdStyle.FULL));
    }

    @Test
    public void aFetchThatFoundNothingIsTriedAgain() {
        AppCompatActivity activity = AdsHost.activity();
        // Every native network key is banned, so the first fetch finds nothing.
        AdsHost.ban(activity, "admob_native", "facebook_native", "mopub_native");
        AdFetcher pool = AdFetcher.getInstance(activity.getApplicationContext());
        assertNull(pool.obtainAd(NativeAdLoader.AdStyle.FULL));
        idle();

        // Removing one ban lets that network load; without refresh the pool would not fetch again.
        AdsHost.prefs(activity).edit().remove("admob_native").apply();
        pool.refresh();
        idle();
        assertNotNull(pool.obtainAd(NativeAdLoader.AdStyle.FULL));
    }
}
