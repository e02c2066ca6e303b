// Stand-in for the Google Mobile Ads SDK: what every stand-in load shares. A load with an ad unit
// id answers on the main thread; one without an id fails there. Nothing reaches a network.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class StandIn {
    private StandIn() {
    }

    public static boolean answers(String adUnitId) {
        return adUnitId != null && !adUnitId.isEmpty();
    }

    public static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }
}
