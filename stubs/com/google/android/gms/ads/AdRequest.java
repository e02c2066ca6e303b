// Stand-in for the Google Mobile Ads SDK: an ad request, made by AdInitializer; it says whether
// the user declined personalised ads.
package com.google.android.gms.ads;

public class AdRequest {
    private final boolean nonPersonalized;

    public AdRequest(boolean nonPersonalized) {
        this.nonPersonalized = nonPersonalized;
    }

    public boolean isNonPersonalized() {
        return nonPersonalized;
    }
}
