/*
 * Loads native ads through NativeAdLoader in each style and checks which network's view showAd
 * returns, along with its layout and text. load clears the recorded results, attaches a listener
 * that records each loaded flag, starts loading and idles the main looper, so results holds only
 * the callbacks from that one load. network tells the sources apart by their views: a
 * NativeAdLayout is Facebook, a native_ad_view is AdMob, and a visible privacy icon is MoPub.
 * Anything else is the app's own recommendation.
 */
package com.jalrito.advertisement.ads;

import static com.jalrito.advertisement.AdsHost.ban;
import static com.jalrito.advertisement.AdsHost.idle;
import static com.jalrito.advertisement.AdsHost.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.ads.NativeAdLayout;
import com.jalrito.advertisement.AdsHost;
import com.jalrito.screenrecorder.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdLoaderTest {
    private AppCompatActivity activity;
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = AdsHost.activity();
    }

    private NativeAdLoader load(NativeAdLoader.AdStyle style) {
        // Cleared on every call so the assertions see the callbacks from one load only, not from
        // earlier loops.
        results.clear();
        NativeAdLoader loader = new NativeAdLoader(activity).setAdStyle(style)
                .setLoadListener((adLoader, loaded) -> results.add(loaded));
        loader.loadNative();
        idle();
        return loader;
    }

    /** Which network's ad a shown view is. */
    private static String network(View view) {
        if (view instanceof NativeAdLayout) return "facebook";
        if (view.findViewById(R.id.native_ad_view) != null) return "admob";
        // MoPub and local views both carry the privacy icon id, since it is read here without a
        // null check; only its visibility tells them apart.
        return view.findViewById(R.id.native_privacy_information_icon_image).getVisibility() == View.VISIBLE ? "mopub" : "local";
    }

    @Test
    public void eachStyleShowsItsLayoutWithTheFirstAdThatLoads() {
        // Code 300 puts MoPub first, and its test ad supplies the title "Ad" and the text
        // "Placeholder ad" in every style.
        order(activity, 300);
        for (NativeAdLoader.AdStyle style : NativeAdLoader.AdStyle.values()) {
            NativeAdLoader loader = load(style);
            assertEquals(style.name(), List.of(true), results);
            View view = loader.showAd();
            assertEquals(style.name(), "mopub", network(view));
            assertEquals("Ad", ((TextView) view.findViewById(R.id.title)).getText().toString());
            // MINI and BANNER put the ad text in subTitle; every other style puts it in
            // description.
            boolean textInSubTitle = style == NativeAdLoader.AdStyle.MINI || style == NativeAdLoader.AdStyle.BANNER;
            TextView text = view.findViewById(textInSubTitle ? R.id.subTitle : R.id.description);
            assertEquals(style.name(), "Placeholder ad", text.getText().toString());
            // Every style except MINI and NOBANNER includes a banner view.
            boolean withBanner = style != NativeAdLoader.AdStyle.MINI && style != NativeAdLoader.AdStyle.NOBANNER;
            assertEquals(style.name(), withBanner, view.findViewById(R.id.banner) != null);
        }
    }

    @Test
    public void theOrderCodeDecidesWhichNetworkIsAskedFirstAndBannedOnesAreSkipped() {
        // Matched by index with first. 100, 200 and 300 give AdMob, Facebook and MoPub, while the
        // six-digit codes 231455 and 312455 give Facebook and MoPub.
        long[] codes = {100, 200, 300, 231455, 312455};
        String[] first = {"admob", "facebook", "mopub", "facebook", "mopub"};
        for (int i = 0; i < codes.length; i++) {
            order(activity, codes[i]);
            assertEquals("order " + codes[i], first[i], network(load(NativeAdLoader.AdStyle.FULL).showAd()));
        }
        order(activity, 100);
        // Bans stay stored, so after banning AdMob's unit and then Facebook's, the MINI load falls
        // through to MoPub.
        ban(activity, "admob_native");
        assertEquals("facebook", network(load(NativeAdLoader.AdStyle.FULL).showAd()));
        ban(activity, "facebook_native");
        assertEquals("mopub", network(load(NativeAdLoader.AdStyle.MINI).showAd()));
    }

    @Test
    public void whenNoNetworkAnswersTheAppsOwnRecommendationIsShown() {
        // With every native unit banned, the loader still reports loaded=true, because the
        // recommendation fills the slot.
        ban(activity, "admob_native", "facebook_native", "mopub_native");
        AdsHost.recommend(activity, "com.example.other", "Other app");
        NativeAdLoader loader = load(NativeAdLoader.AdStyle.BANNER2);
        assertEquals(List.of(true), results);
        View view = loader.showAd();
        assertEquals("local", network(view));
        assertEquals("Other app", ((TextView) view.findViewById(R.id.title)).getText().toString());
        // Showing the recommended app records its id in SettingsStore's ad ids.
        assertTrue(new com.jalrito.utilscommon.prefs.SettingsStore(activity).getAdIds().contains("com.example.other"));
    }

    @Test
    public void aPremiumUserIsShownNoAd() {
        // For premium users the listener is never called, and showAd returns null.
        AdsHost.prefs(activity).edit().putBoolean("premium", true).apply();
        NativeAdLoader loader = load(NativeAdLoader.AdStyle.FULL);
        assertEquals(List.of(), results);
        assertNull(loader.showAd());
    }
}
