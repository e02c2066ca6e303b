// Stand-in for the Google Mobile Ads SDK: InterstitialAdLoadCallback under the short name
// InterstitialAdManager uses (a() failed, b() loaded).
package com.google.android.gms.ads.x;

import com.google.android.gms.ads.k_2;

public abstract class b {
    public void a(k_2 error) {
    }

    public void b(a interstitialAd) {
    }
}
