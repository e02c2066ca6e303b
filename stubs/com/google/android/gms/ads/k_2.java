// Stand-in for the Google Mobile Ads SDK: LoadAdError under the short name BannerAdManager and
// InterstitialAdManager use.
package com.google.android.gms.ads;

public class k_2 extends a {
    public k_2(String message) {
        super(message);
    }
}
