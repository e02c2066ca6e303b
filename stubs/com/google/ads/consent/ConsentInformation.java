// Stand-in for Google's consent SDK (not served by any registry): the look-up of where the user
// is. Nothing reaches a network, so the location stays unknown, which counts as "in the EEA or
// unknown": consent is asked for.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {
    private static ConsentInformation instance;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }
}
