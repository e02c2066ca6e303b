package com.jalrito.screenrecorder.serviceApi;

import android.media.MediaCodec;

/**
 * What the audio and video encoders share: the codec, and presentation times counted from the
 * start less every pause so far.
 */
abstract class MediaEncoder {
    protected MediaCodec codec;
    protected volatile boolean running;
    private long startTimeUs;
    private volatile long pauseOffsetUs;

    public void start() {
        startTimeUs = System.nanoTime() / 1000;
        pauseOffsetUs = 0;
        codec.start();
        running = true;
    }

    protected long recordedTimeUs() {
        return System.nanoTime() / 1000 - startTimeUs - pauseOffsetUs;
    }

    /**
     * Adds one pause to the time taken off the presentation times.
     */
    public void setPauseOffset(long pauseOffsetUs) {
        this.pauseOffsetUs += pauseOffsetUs;
    }

    protected void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            codec.release();
            codec = null;
        }
    }
}
