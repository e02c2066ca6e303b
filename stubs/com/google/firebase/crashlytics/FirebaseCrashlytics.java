// Stand-in for Firebase Crashlytics (not served by a registry here): nothing is sent and nothing
// is kept. c(String) is the log call as the app names it.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {
    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Logs a line that would go with the next report. */
    public void c(String message) {
    }

    public void setCustomKey(String key, String value) {
    }

    public void recordException(Throwable throwable) {
    }
}
