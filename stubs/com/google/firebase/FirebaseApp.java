// Stand-in for Firebase's FirebaseApp (not served by a registry here): there is no Firebase project
// to connect to, so initialising only hands back the one app instance.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static FirebaseApp instance;

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
