// Stand-in for the Google Mobile Ads SDK (not served by any registry): AdError under the short name
// the app's code uses. c() gives the message.
package com.google.android.gms.ads;

public class a {
    private final String message;

    public a(String message) {
        this.message = message;
    }

    public String c() {
        return message;
    }
}
