// Stand-in for Firebase Crashlytics (not served by a registry here): nothing is sent; log lines,
// custom keys and recorded exceptions are kept in memory. c(String) is the log call as the app
// names it.
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final int MAX_LOG_LINES = 1000;
    private static FirebaseCrashlytics instance;
    private final List<String> logLines = new ArrayList<>();
    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /** Logs a line that would go with the next report; only the latest lines are kept. */
    public synchronized void c(String message) {
        if (logLines.size() == MAX_LOG_LINES) {
            logLines.remove(0);
        }
        logLines.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void recordException(Throwable throwable) {
        exceptions.add(throwable);
    }

    public synchronized List<String> getLogLines() {
        return new ArrayList<>(logLines);
    }

    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }

    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(exceptions);
    }
}
