// Stand-in for the Google Mobile Ads SDK: FullScreenContentCallback under the short name
// InterstitialAdManager uses (a() dismissed, b() failed to show, c() impression, d() shown).
package com.google.android.gms.ads;

public abstract class j_2 {
    public void a() {
    }

    public void b(com.google.android.gms.ads.a adError) {
    }

    public void c() {
    }

    public void d() {
    }
}
