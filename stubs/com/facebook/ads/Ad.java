// Stand-in for the Audience Network SDK 6.x (only 5.6.0 is served, and the app calls 6.x members):
// what every ad is.
package com.facebook.ads;

public interface Ad {
    void destroy();
}
