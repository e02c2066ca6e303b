/*
 * Passes a frame only when more than 1000 / fps ms (33 at 30 fps, by integer division) have gone
 * by since the last passed frame; reset clears this.
 */
package com.jalrito.screenrecorder.serviceApi;

public class FrameThrottle {
    private long lastFrameTime = 0;

    public boolean isTooSoon(int fps) {
        if (System.currentTimeMillis() - lastFrameTime > 1000 / fps) {
            lastFrameTime = System.currentTimeMillis();
            return false;
        }

        return true;
    }

    public void reset() {
        lastFrameTime = 0;
    }
}
