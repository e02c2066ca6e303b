// Stand-in for the Google Mobile Ads SDK: AdSize under the short name BannerAdManager uses; i, j
// and l are the 50, 60 and 90 dp high banners.
package com.google.android.gms.ads;

public class g_2 {
    public static final g_2 i = new g_2(320, 50);
    public static final g_2 j = new g_2(468, 60);
    public static final g_2 l = new g_2(728, 90);

    final int width;
    final int height;

    private g_2(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
