// Stand-in for Firebase Analytics (not served by a registry here): nothing is sent; the events
// logged are kept in memory in order.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> names = new ArrayList<>();
    private final List<Bundle> params = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle bundle) {
        names.add(name);
        params.add(bundle == null ? new Bundle() : new Bundle(bundle));
    }

    /** The names of the events logged so far. */
    public synchronized List<String> getLoggedNames() {
        return new ArrayList<>(names);
    }

    /** The parameters of the events logged so far, in the order of getLoggedNames. */
    public synchronized List<Bundle> getLoggedParams() {
        return new ArrayList<>(params);
    }
}
