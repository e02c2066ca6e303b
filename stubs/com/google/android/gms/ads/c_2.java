// Stand-in for the Google Mobile Ads SDK: the banner's AdListener under the short name
// BannerAdManager uses (m() failed to load, q() loaded).
package com.google.android.gms.ads;

public abstract class c_2 {
    public void m(k_2 error) {
    }

    public void q() {
    }

    public void onAdClicked() {
    }
}
