// Stand-in for Google Play services' OnCompleteListener (not served by a registry here).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
