/*
 * Keeps two boolean flags in a private preferences file that mark an ad session and a shorter show
 * window as open. startSession sets both flags and schedules each one to be reset to false after
 * its own delay. The other methods read, end or wipe the flags directly.
 */
package com.jalrito.advertisement.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jalrito.utilscommon.log.DebugLog;

public class AdSessionManager {
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    /**
     * Both handlers bind to the Looper of the thread that constructs this object, so it must be
     * built on a thread that has one, normally the main thread; the reset runnables run on that
     * thread.
     */
    Handler showHandler = new Handler();
    Handler sessionHandler = new Handler();

    public AdSessionManager(Context context) {

        this.context = context;
        prefs = context.getSharedPreferences("user_session_manager", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Returns the session length in milliseconds. A positive int from the time_reset lookup counts
     * as seconds, so 30 gives 30000; zero, a negative value or any exception gives 45000.
     */
    private long getSessionResetTime() {
        try {
            int second = (int) FirebaseRemoteConfig.getInstance().i("time_reset");
            if (second > 0) {
                return second * 1000;
            } else {
                return 45 * 1000;
            }
        } catch (Exception e) {
            return 45 * 1000;

        }
    }

    /**
     * Same rule for time_reset_show with a 20000 fallback, so by default the show flag clears 25
     * seconds before the session flag.
     */
    private long getSessionShowResetTime() {
        try {
            int second = (int) FirebaseRemoteConfig.getInstance().i("time_reset_show");
            if (second > 0) {
                return second * 1000;
            } else {
                return 20 * 1000;
            }
        } catch (Exception e) {
            return 20 * 1000;

        }
    }

    public void startSession() {
        editor.putBoolean("AdSession", true);
        editor.putBoolean("AdSessionShow", true);
        editor.apply();
        // Cancelling pending resets first means a repeated call restarts both windows, so an older
        // timer cannot end the new session early.
        showHandler.removeCallbacksAndMessages(null);
        showHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DebugLog.verbose(this.toString(), "reset AdSessionShow");
                editor.putBoolean("AdSessionShow", false);
                editor.apply();
            }
        }, getSessionShowResetTime());
        sessionHandler.removeCallbacksAndMessages(null);
        sessionHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DebugLog.verbose(this.toString(), "reset ads session");
                editor.putBoolean("AdSession", false);
                editor.apply();
            }
        }, getSessionResetTime());
    }

    public boolean isSessionActive() {
        return prefs.getBoolean("AdSession", false);
    }

    public boolean isSessionShown() {
        return prefs.getBoolean("AdSessionShow", false);
    }

    /**
     * Timers scheduled by startSession are not cancelled here; when they fire they only write
     * false again.
     */
    public void endSession() {
        editor.putBoolean("AdSessionShow", false);
        editor.putBoolean("AdSession", false);
        editor.apply();
    }

    /**
     * Removes every key in the preferences file, so both getters fall back to their false default.
     */
    public void clearSession() {
        editor.clear();
        editor.apply();
    }
}
