// Stand-in for the MoPub SDK: a load with an ad unit id answers on the main thread; one without an
// id fails there. Nothing reaches a network.
package com.mopub.common;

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
