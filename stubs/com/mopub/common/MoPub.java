// Stand-in for the MoPub SDK (not served by any registry): the stand-in needs no start-up, so the
// SDK counts as initialised.
package com.mopub.common;

public class MoPub {
    public static boolean isSdkInitialized() {
        return true;
    }
}
