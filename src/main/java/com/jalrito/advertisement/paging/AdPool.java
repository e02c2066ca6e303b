/*
 * Caches one ad loader per ad index so a slot keeps showing the same ad, taking new loaders from
 * the shared AdFetcher. destroy tears down every cached loader and drops the context.
 */
package com.jalrito.advertisement.paging;

import android.content.Context;

import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.utilscommon.MainApplication;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class AdPool {
    protected WeakReference<Context> context = new WeakReference<>(null);
    private final Map<Integer, NativeAdLoader> ads = new HashMap<>();

    public AdPool(Context context) {
        this.context = new WeakReference<>(context);
    }

    public synchronized void destroy() {
        try {
            for (Integer key : ads.keySet()) {
                NativeAdLoader ad = ads.get(key);
                ad.destroy();
            }
        } catch (Exception e) {
            MainApplication.logException(e);
        }
        // Runs even when a destroy call threw, so the map always ends empty.
        ads.clear();
        context.clear();
    }

    public synchronized NativeAdLoader getAd(int position, NativeAdLoader.AdStyle style) {
        NativeAdLoader ad = ads.get(position);
        // A null result is not cached, so the next call for this index asks the fetcher again.
        if (ad == null) {
            ad = AdFetcher.getInstance(context.get()).obtainAd(style);

            if (ad != null) {
                ads.put(position, ad);
            }
        }
        return ad;
    }

}
