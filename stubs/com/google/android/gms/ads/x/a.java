// Stand-in for the Google Mobile Ads SDK: InterstitialAd under the short name InterstitialAdManager
// uses. a() loads, b() sets the full-screen callback, d() shows; a shown ad closes at once through
// the callback.
package com.google.android.gms.ads.x;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.StandIn;
import com.google.android.gms.ads.j_2;
import com.google.android.gms.ads.k_2;

public class a {
    private j_2 callback;

    public static void a(Context context, String adUnitId, AdRequest request, b loadCallback) {
        StandIn.post(() -> {
            if (StandIn.answers(adUnitId)) {
                loadCallback.b(new a());
            } else {
                loadCallback.a(new k_2("No fill"));
            }
        });
    }

    public void b(j_2 callback) {
        this.callback = callback;
    }

    public void d(Activity activity) {
        StandIn.post(() -> {
            if (callback != null) {
                callback.d();
                callback.c();
                callback.a();
            }
        });
    }
}
