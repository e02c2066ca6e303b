// Stand-in for Firebase Remote Config (not served by a registry here): there is no server, so a
// fetch fails and every value is Remote Config's static default (0 for a long).
// The app names fetch c(), activateFetched b() and getLong i(key).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Fetch: no server can be reached, so the task completes unsuccessfully. */
    public Task<Void> c() {
        return Task.failed(new Exception("remote config server not reachable"));
    }

    /** Activates the last fetched values: nothing was fetched, so nothing changes. */
    public boolean b() {
        return false;
    }

    /** getLong: nothing fetched, so the default. */
    public long i(String key) {
        return DEFAULT_VALUE_FOR_LONG;
    }
}
