// Stand-in for the Google Mobile Ads SDK: AdListener as NativeAdLoader names it (k() closed,
// q() loaded).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void k() {
    }

    public void q() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }
}
