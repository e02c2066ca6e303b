// Stand-in for the Google Mobile Ads SDK: the native ad loader. A load with an ad unit id hands a
// placeholder native ad to the forNativeAd listener.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * The request is not read, so a non-personalised request loads the same placeholder.
     */
    public void loadAd(AdRequest request) {
        StandIn.post(() -> {
            if (StandIn.answers(builder.adUnitId)) {
                if (builder.adListener != null) builder.adListener.q();
                if (builder.nativeListener != null) builder.nativeListener.onNativeAdLoaded(new NativeAd());
            } else if (builder.adListener != null) {
                builder.adListener.onAdFailedToLoad(new LoadAdError("No fill"));
            }
        });
    }

    public static class Builder {
        private final String adUnitId;
        private NativeAd.OnNativeAdLoadedListener nativeListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        /**
         * The options are ignored here; the real loader applies them to the ads it loads.
         */
        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
