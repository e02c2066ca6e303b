// Stand-in for the Google Mobile Ads SDK: a native ad with plain placeholder assets, under the
// short names NativeAdLoader uses: a() destroy, b() advertiser, c() body, d() call to action,
// e() headline, f() icon, g() star rating; Image.a() its drawable.
package com.google.android.gms.ads.nativead;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class NativeAd {
    private boolean destroyed;

    public void a() {
        destroyed = true;
    }

    public String b() {
        return destroyed ? null : "Advertiser";
    }

    public String c() {
        return destroyed ? null : "Placeholder ad";
    }

    public String d() {
        return destroyed ? null : "Open";
    }

    public String e() {
        return destroyed ? null : "Ad";
    }

    public Image f() {
        return destroyed ? null : new Image();
    }

    public Double g() {
        return null;
    }

    public static class Image {
        public Drawable a() {
            return new ColorDrawable(Color.LTGRAY);
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
