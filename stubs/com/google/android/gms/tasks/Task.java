// Stand-in for Google Play services' Task (not served by a registry here): an already finished
// result; listeners run at once. The app names isSuccessful n().
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> failed(Exception exception) {
        return new Task<>(null, exception);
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
