/*
 * Drives AdSessionManager's timers on Robolectric's paused main looper. A started session is both
 * active and shown. After 20 s it is no longer shown but stays active until 45 s. clearSession and
 * endSession drop both flags at once, and calling startSession again restarts the countdown.
 */
package com.jalrito.advertisement.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AdSessionManagerTest {

    @Test
    public void sessionIsShownFor20sActiveFor45sAndCleared() {
        AdSessionManager manager = new AdSessionManager(RuntimeEnvironment.getApplication());
        assertFalse(manager.isSessionActive());

        manager.startSession();
        assertTrue(manager.isSessionActive());
        assertTrue(manager.isSessionShown());

        // 21 s is past the 20 s shown limit but inside the 45 s active window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertFalse(manager.isSessionShown());
        assertTrue(manager.isSessionActive());

        // The total is now 21 + 25 = 46 s, past the 45 s active window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertFalse(manager.isSessionActive());

        manager.startSession();
        manager.clearSession();
        assertFalse(manager.isSessionActive());
        assertFalse(manager.isSessionShown());
    }

    @Test
    public void restartingASessionRestartsItsTimers() {
        AdSessionManager manager = new AdSessionManager(RuntimeEnvironment.getApplication());
        manager.startSession();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        manager.startSession();
        // 30 s have passed since the first start but only 15 s since the restart, so the session
        // is still shown only if the timers were reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertTrue(manager.isSessionShown());

        manager.endSession();
        assertFalse(manager.isSessionActive());
        assertFalse(manager.isSessionShown());
    }
}
