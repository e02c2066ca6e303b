// Stand-in for Google Play services' Task (not served by a registry here): an already finished
// task; listeners run at once. The app names isSuccessful n().
package com.google.android.gms.tasks;

public class Task<T> {
    private final Exception exception;

    private Task(Exception exception) {
        this.exception = exception;
    }

    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(exception);
    }

    /** isSuccessful. */
    public boolean n() {
        return exception == null;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
