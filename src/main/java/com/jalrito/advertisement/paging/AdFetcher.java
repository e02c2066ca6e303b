/*
 * Keeps one process-wide pool of prefetched native ads and hands them out by style. obtainAd
 * removes the first pooled ad that supports the requested style, then calls fetchIfNeeded.
 * fetchIfNeeded starts one load through fetchAd while the pool is below maxAds and fewer than four
 * loads have failed in a row. Each successful load arrives in onAdFetched, which chains the next
 * fetch, so the pool refills one ad at a time until full.
 */
package com.jalrito.advertisement.paging;

import android.content.Context;

import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdFetcher {

    /**
     * Counts consecutive failed attempts; a successful load resets it to zero.
     */
    private int failureCount;
    private final List<NativeAdLoader> ads = new ArrayList<>();
    private final String tag = AdFetcher.class.getCanonicalName();
    protected WeakReference<Context> context;
    private static AdFetcher instance;

    private static long lastFetchTime;

    /**
     * True while a prefetch load is in flight, so fetchAd starts at most one at a time.
     */
    AtomicBoolean fetching = new AtomicBoolean();
    private int maxAds = 3;
    /**
     * Slots of maxAds not given to FULL ads: with maxAds 3 and reserved 1, fetches request FULL
     * until two pooled ads support FULL, then request MINI.
     */
    private int reserved = 0;

    private void destroyAllAds() {

        try {
            for (NativeAdLoader ad : ads) {
                ad.destroy();
            }
            ads.clear();
            DebugLog.info(tag, "destroyAllAds adList prefetched " + ads.size());
        } catch (Exception e) {
            MainApplication.logException(e);
        }
    }

    private synchronized void fetchIfNeeded() {
        if (ads.size() < maxAds && failureCount < 4) {
            long currentTime = System.currentTimeMillis();
            // Discard prefetched ads when the previous fetch was more than 30 minutes ago
            if ((currentTime - lastFetchTime) > (1000 * 60 * 30))
                destroyAllAds();
            lastFetchTime = currentTime;
            fetchAd();
        }
    }

    private synchronized void fetchAd() {

        // A cleared context counts as a failed attempt toward the limit of four.
        Context ctx = context.get();
        if (ctx != null) {
            if (fetching.getAndSet(true)) {
                return;
            }
            DebugLog.info(tag, "Fetching Ad now");

            int fullcount = 0;
            if (ads.size() > 0) {
                for (NativeAdLoader ad : ads) {
                    if (ad.isStyleSupported(NativeAdLoader.AdStyle.FULL))
                        fullcount++;
                }
            }
            NativeAdLoader.AdStyle style = (maxAds - reserved) > fullcount ? NativeAdLoader.AdStyle.FULL : NativeAdLoader.AdStyle.MINI;

            NativeAdLoader ad = new NativeAdLoader(ctx);
            ad.setAdStyle(style);
            ad.setLoadListener(new NativeAdLoader.LoadListener() {
                @Override
                public void onLoadFinished(NativeAdLoader adLoader, boolean loadSuccessful) {
                    if (loadSuccessful) {
                        onAdFetched(adLoader);
                    } else {
                        fetching.set(false);
                        ++failureCount;
                    }
                }
            });
            ad.loadNative();
        } else {
            ++failureCount;
            DebugLog.info(tag, "Context is null, not fetching Ad");
        }
    }

    /**
     * Each call replaces the held context with a weak reference to the caller's context.
     */
    public static AdFetcher getInstance(Context context) {
        if (instance == null) {
            instance = new AdFetcher();
        }
        instance.context = new WeakReference<>(context);
        return instance;
    }

    private synchronized void onAdFetched(NativeAdLoader ad) {
        DebugLog.info(tag, "onAdFetched" + ads.size() + " type Ads" + ad.getAdStyle());
        ads.add(ad);
        fetching.set(false);
        failureCount = 0;
        fetchIfNeeded();
    }

    public synchronized NativeAdLoader obtainAd(NativeAdLoader.AdStyle style) {
        NativeAdLoader ad = null;
        // With the premium setting on, returns null without touching the pool.
        if (context.get() != null && new SettingsStore(context.get()).getPremium()) {
            return ad;
        }
        if (ads.size() > 0) {
            for (int k = 0; k < ads.size(); k++) {
                if (ads.get(k).isStyleSupported(style)) {
                    ad = ads.remove(k);
                    ad.setAdStyle(style);
                    break;
                }
            }
        }
        fetchIfNeeded();
        // When nothing suitable was pooled, a default ad of the requested style is built instead;
        // without a context the result is null.
        if (ad == null && context.get() != null) {
            NativeAdLoader adLoader = new NativeAdLoader(context.get());
            adLoader.setAdStyle(style);
            ad = adLoader.loadDefaultAd();
        }
        return ad;
    }

    public synchronized void refresh() {
        fetchIfNeeded();
    }

    public AdFetcher setMaxAds(int maxAds) {
        this.maxAds = maxAds;
        return this;
    }
}
