/*
 * Builds an H.264 MediaCodec whose frames come from an input Surface, and drains it on a thread of
 * its own. prepareVideoEncoder stores the settings and configures the codec, and start() then
 * launches drain. stop() clears running, joins the thread, and releases the codec and then the
 * surface. drain hands the output format and its csd-0 and csd-1 buffers to the callback and
 * forwards each sample buffer after restamping it. reset runs stop, prepare and start in that
 * order, using the stored settings.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;
import android.view.Surface;

import com.jalrito.utilscommon.log.DebugLog;

import java.nio.ByteBuffer;

import e.f.a.d.a;

/**
 * H.264 encoder fed through its input Surface. A thread drains the output into the callback, with
 * presentation times counted from start() less the pauses, and reports each new recorded second to
 * the timestamp listener.
 */
public class VideoEncoder extends MediaEncoder {
    /**
     * Each dequeue waits at most 10 ms, so even with no output the loop wakes often enough to see
     * a cleared running flag and to tick the seconds.
     */
    private static final long TIMEOUT_US = 10000;

    private final e.f.a.d.b callback;
    /**
     * May stay null, which turns off the per-second reports; drain reads it on its own thread.
     */
    private BaseScreenRecorder.TimestampListener timestampListener;
    /**
     * Only created when formatVideoEncoder is a.SURFACE; otherwise it stays null and
     * getInputSurface returns null.
     */
    private Surface inputSurface;
    private Thread thread;
    /**
     * Kept so that reset can rebuild the codec with the same values.
     */
    private int width, height, fps, bitrate, rotation, iFrameInterval;
    private boolean hardwareRotation;
    private a formatVideoEncoder;
    /**
     * The last whole second reported. start() sets it to -1 so that, for any non-negative recorded
     * time, the first drain turn reports.
     */
    private long lastSecond;

    public VideoEncoder(e.f.a.d.b callback) {
        this.callback = callback;
    }

    public void setTimestampListener(BaseScreenRecorder.TimestampListener timestampListener) {
        this.timestampListener = timestampListener;
    }

    /**
     * Stores the settings before trying, so reset reuses them even if this attempt fails. Returns
     * false after stop() has released whatever was built.
     */
    public boolean prepareVideoEncoder(int width, int height, int fps, int bitrate, int rotation,
                                       boolean hardwareRotation, int iFrameInterval, a formatVideoEncoder) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.bitrate = bitrate;
        this.rotation = rotation;
        this.hardwareRotation = hardwareRotation;
        this.iFrameInterval = iFrameInterval;
        this.formatVideoEncoder = formatVideoEncoder;
        try {
            // Assigned to the inherited field straight away so that stop() in the catch below can
            // release a half-built codec.
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            // Without hardwareRotation the rotation is stored but never sent to the codec.
            if (hardwareRotation) {
                format.setInteger(MediaFormat.KEY_ROTATION, rotation);
            }
            // createInputSurface must come after configure and before the codec starts, as
            // MediaCodec requires.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            if (formatVideoEncoder == a.SURFACE) {
                inputSurface = codec.createInputSurface();
            }
            return true;
        } catch (Exception e) {
            DebugLog.error(VideoEncoder.class.getSimpleName(), "prepareVideoEncoder " + e);
            stop();
            return false;
        }
    }

    @Override
    public void start() {
        lastSecond = -1;
        // drain loops only while running holds, so the thread is started after super.start().
        super.start();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain();
            }
        }, "VideoEncoder");
        thread.start();
    }

    private void drain() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                // Other negative results, such as INFO_TRY_AGAIN_LATER, fall through to the
                // seconds check.
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    callback.a(format.getByteBuffer("csd-0"), format.getByteBuffer("csd-1"));
                    callback.e(format);
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    // The stream's configuration travels in the output format, not as a sample.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && buffer != null) {
                        // Overwrites the codec's own timestamp with the recorded time at the
                        // moment of draining.
                        info.presentationTimeUs = recordedTimeUs();
                        callback.f(buffer, info);
                    }
                    // Every dequeued buffer is released, including skipped config buffers, so the
                    // codec does not run out of output buffers.
                    codec.releaseOutputBuffer(index, false);
                }
                // Integer division truncates: 2,999,999 µs gives second 2. This runs on every
                // turn, timeouts included, so the listener ticks even while no frames arrive.
                long second = recordedTimeUs() / 1000000;
                if (timestampListener != null && second != lastSecond) {
                    lastSecond = second;
                    timestampListener.onTimestamp(second);
                }
            }
        } catch (IllegalStateException e) {
            // MediaCodec throws IllegalStateException when it is called outside its executing
            // state; the thread then ends after logging.
            DebugLog.error(VideoEncoder.class.getSimpleName(), "drain " + e);
        }
    }

    /**
     * Also asks for a key frame, so the stream resumes with a picture that stands on its own.
     */
    @Override
    public void setPauseOffset(long pauseOffsetUs) {
        // The pause offset is handed on before the key frame is requested.
        super.setPauseOffset(pauseOffsetUs);
        // Only while running: setParameters on a codec that is not executing throws
        // IllegalStateException.
        if (running) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
        }
    }

    /**
     * The rebuilt codec gets a new input surface, so callers must fetch getInputSurface again. If
     * preparing fails, the encoder stays stopped.
     */
    public void reset() {
        stop();
        if (prepareVideoEncoder(width, height, fps, bitrate, rotation, hardwareRotation, iFrameInterval, formatVideoEncoder)) {
            start();
        }
    }

    public void stop() {
        // Cleared first so that drain leaves its loop within one dequeue timeout.
        running = false;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        // Released after the join, so that drain normally no longer touches the codec.
        releaseCodec();
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * Null before prepareVideoEncoder, after stop(), and when the format is not a.SURFACE.
     */
    public Surface getInputSurface() {
        return inputSurface;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isRunning() {
        return running;
    }
}
