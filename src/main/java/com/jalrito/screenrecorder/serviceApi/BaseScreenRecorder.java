/*
 * Routes a screen capture's encoded output into an MP4 file and, while streaming, into protected
 * hooks that subclasses override. prepareVideo and prepareAudio configure the encoders, then
 * startRecord opens a MediaMuxer and starts the encoders. Formats and samples then arrive through
 * the one-letter callbacks. The muxer starts lazily inside f once both the video and the audio
 * format are known, so earlier samples are not written. The recording and streaming flags are
 * independent: the encoders are stopped only when both are off. Pausing drops samples and hands
 * the pause length to both encoders as an offset.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import com.jalrito.screenrecorder.ErrorActivity;
import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.log.DebugLog;

import e.f.a.d.a;

import java.io.IOException;
import java.nio.ByteBuffer;

public class BaseScreenRecorder
        implements e.f.a.a.b,
        e.f.a.d.b,
        e.f.a.b.a.b
{
    private final MediaProjection mediaProjection;
    private final AudioEncoder audioEncoder;
    protected VideoEncoder videoEncoder;
    private MediaMuxer muxer;
    private MediaFormat videoFormat, audioFormat;
    private VirtualDisplay virtualDisplay;
    private Handler handler;
    /**
     * Both indices are -1 until f adds the tracks to the muxer, and stopRecord sets them back to
     * -1.
     */
    private int videoTrack = -1;
    private int audioTrack = -1;
    private boolean recording = false;
    private boolean muxerStarted = false;
    /**
     * Passed to createVirtualDisplay; 320 until prepareVideo stores the caller's value.
     */
    private int dpi = 320;
    /**
     * Both values are in microseconds, taken as System.nanoTime() / 1000.
     */
    private long pausedDuration = 0;
    private long pauseTimestamp;
    private final e.f.a.b.a.c_2 outputSink;
    private boolean streaming = false;
    private final MainService mService;

    /**
     * The video encoder, the audio encoder and outputSink all receive this instance as their
     * callback target; timestampListener is attached only when non-null.
     */
    public BaseScreenRecorder(MainService service, MediaProjection mediaProjection, TimestampListener timestampListener) {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "int DisplayBase");
        this.mService = service;
        this.mediaProjection = mediaProjection;

        videoEncoder = new VideoEncoder(this);

        if(timestampListener != null){
            videoEncoder.setTimestampListener(timestampListener);
        }

        outputSink = new e.f.a.b.a.c_2(this);
        audioEncoder = new AudioEncoder(this);
    }

    private void resetVideoEncoder() {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "resetVideoEncoder");
        // The display is left without a surface while the encoder resets, then given the encoder's
        // input surface again, which may be a new one after reset.
        virtualDisplay.setSurface(null);
        videoEncoder.reset();
        virtualDisplay.setSurface(videoEncoder.getInputSurface());
    }

    private void startEncoders() {
        if (mediaProjection == null) {
            throw new RuntimeException("mediaProjection = null");
        }
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "startEncoders");
        videoEncoder.start();
        audioEncoder.start();

        // new Handler() binds to the calling thread's Looper, so the runnable runs on that thread
        // 200 ms later; stopStream removes it if everything stops first.
        handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Surface surface = videoEncoder.getInputSurface();
                if (mediaProjection != null) {
                    // surface needs to be created AFTER encoder.start()
                    try {
                        DebugLog.debug(BaseScreenRecorder.this.getClass().getSimpleName(), "createVirtualDisplay" + videoEncoder.getWidth() + "x" + videoEncoder.getHeight() + "dpi" + dpi);
                        // The virtual display is created at the encoder's width and height, so the
                        // captured screen is drawn straight into the encoder's input surface.
                        virtualDisplay = mediaProjection.createVirtualDisplay("Stream Display", videoEncoder.getWidth(),
                                videoEncoder.getHeight(), dpi, 0, surface, null,
                                null);
                    } catch (Exception e) {
                        MainApplication.logExceptionWithDetails(e, "createVirtualDisplay", videoEncoder.getWidth() + "x" + videoEncoder.getHeight() + "dpi" + dpi);

                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // service context; the service then stops itself.
                        Intent intentError = new Intent(mService, ErrorActivity.class);
                        intentError.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentError.putExtra("TITLE", mService.getString(R.string.app_name));
                        intentError.putExtra(ServiceActions.messageExtra, mService.getString(R.string.device_not_support_advance_mode));
                        mService.startActivity(intentError);
                        mService.stopSelf();
                    }
                }else{
                    MainApplication.logException(new Exception("mediaProjection == null"));
                }
            }
        }, 200);

        outputSink.k();
    }

    public void startOutput() {
        outputSink.i();
    }

    @Override
    public void a(ByteBuffer sps, ByteBuffer pps) {
        // SPS and PPS reach the subclass hook only while streaming.
        if (streaming) {
            onSpsPps(sps, pps);
        }
    }

    @Override
    public void b(byte[] pcmBuffer, int size) {
        // PCM is fed to the audio encoder only while recording, so audio during a pause is
        // discarded before encoding.
        if (recording) {
            audioEncoder.inputPcmData(pcmBuffer, size);
        }
    }

    @Override
    public void e(MediaFormat mediaFormat) {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "videoFormat");
        videoFormat = mediaFormat;
    }

    @Override
    public void f(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        if (recording) {
            if(!muxerStarted){
                // The muxer starts on the first video sample that arrives after both formats are
                // known, with video as the first track and audio as the second; video samples
                // before that are not written.
                if (videoFormat != null && audioFormat != null) {
                    videoTrack = muxer.addTrack(videoFormat);
                    audioTrack = muxer.addTrack(audioFormat);
                    DebugLog.verbose(BaseScreenRecorder.class.getSimpleName(),"getH264Data");
                    muxer.start();
                    muxerStarted = true;
                }
            }

            if (muxerStarted) {
                muxer.writeSampleData(videoTrack, h264Buffer, info);
            }
        }
        if (streaming) {
            onVideoSample(h264Buffer, info);
        }
    }

    @Override
    public void c(MediaFormat mediaFormat) {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "audioFormat");
        audioFormat = mediaFormat;
    }

    @Override
    public void d(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {

        // Audio is written only after f has started the muxer, so audio that arrives before the
        // first written video sample is dropped.
        if (recording && muxerStarted) {
            muxer.writeSampleData(audioTrack, aacBuffer, info);
        }
        if (streaming) {
            onAudioSample(aacBuffer, info);
        }
    }

    public void pauseRecording() {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "pause recording:" + recording);
        // A second pause is only logged and keeps the first timestamp.
        if (recording) {
            recording = false;
            pauseTimestamp = System.nanoTime() / 1000;
        }
        else {
            MainApplication.logException(new Exception("pause 2 time not good"));
        }
    }

    /**
     * Prepares the video encoder and keeps the dpi for the virtual display.
     */
    public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation, int dpi) {

        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "prepareVideo" +
                "width: " + width +
                "height: " + height +
                "fps: " + fps +
                "bitrate: " + bitrate +
                "rotation: " + rotation +
                "dpi: " + dpi
        );

        // dpi is stored before the encoder is prepared, so it is kept even when preparation fails.
        this.dpi = dpi;
        return videoEncoder.prepareVideoEncoder(width, height, fps, bitrate, rotation, true,
                2, a.SURFACE);
    }

    public boolean prepareAudio(int bitrate, int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "prepareAudio" +
                "bitrate: " + bitrate +
                "sampleRate: " + sampleRate +
                "isStereo: " + isStereo
        );
        // outputSink is configured and onAudioPrepared runs before the encoder is prepared, even
        // if prepareAudioEncoder then returns false.
        outputSink.e(sampleRate, isStereo, echoCanceler, noiseSuppressor);
        onAudioPrepared(isStereo, sampleRate);
        return  audioEncoder.prepareAudioEncoder(bitrate, sampleRate, isStereo);
    }

    public void resumeRecording() {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "resume recording:" + recording);
        if (!recording) {
            recording = true;
            // Example: a pause at 5,000,000 µs and a resume at 8,000,000 µs give pausedDuration
            // 3,000,000 µs. The value covers this pause only.
            pausedDuration = (System.nanoTime() / 1000) - pauseTimestamp;
            audioEncoder.setPauseOffset(pausedDuration);
            videoEncoder.setPauseOffset(pausedDuration);
        }
        else{
            MainApplication.logException(new Exception("resume 2 time not good"));
        }
    }

    public void startRecord(String path) throws IOException {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "startRecord :" + " path" + path);
        // The MediaMuxer constructor throws IOException if the file cannot be opened, and then
        // recording is never set.
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        recording = true;
        // The encoders are started only when not streaming; when streaming and the video encoder
        // is running, it is reset instead of started again.
        if (!streaming) {
            startEncoders();
        }
        else if (videoEncoder.isRunning()) {
            resetVideoEncoder();
        }
    }

    public void stopRecord() {
        DebugLog.debug(BaseScreenRecorder.class.getSimpleName(), "stopRecord");
        recording = false;
        if (muxer != null) {
            if (muxerStarted) {
                muxerStarted = false;
                try {
                    // stop() can throw, for example when no sample was written. The error is
                    // reported and the muxer is still released.
                    muxer.stop();
                } catch (Exception e) {
                    MainApplication.logException(e);
                }
            }
            // A muxer that never started, because a format was still missing, is released too.
            muxer.release();
            muxer = null;
        }
        // The indices are cleared so that the next startRecord adds fresh tracks.
        videoTrack = -1;
        audioTrack = -1;
        // With no stream left, stopStream also stops the encoders.
        if (!streaming) {
            stopStream();
        }
    }

    public void stopStream() {
        DebugLog.verbose(BaseScreenRecorder.class.getSimpleName(), "stopStream ");
        if (streaming) {
            streaming = false;
            onStreamStopped();
        }
        // If recording continues, the encoders keep running. Otherwise the pending display
        // runnable, outputSink and both encoders stop, and the formats are cleared, so the next
        // muxer waits for new formats.
        if (!recording) {

            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }

            outputSink.l();
            videoEncoder.stop();
            audioEncoder.stop();
            videoFormat = null;
            audioFormat = null;
        }
    }

    /**
     * Empty hooks that subclasses override; f and d pass the same buffer objects they hand to the
     * muxer.
     */
    protected void onSpsPps(ByteBuffer sps, ByteBuffer pps) {}

    protected void onAudioPrepared(boolean isStereo, int sampleRate) {}

    protected void onVideoSample(ByteBuffer videoBuffer, MediaCodec.BufferInfo info) {

    }

    protected void onAudioSample(ByteBuffer audioBuffer, MediaCodec.BufferInfo info) {}


    protected void onStreamStopped() {}

    /**
     * Attached to the video encoder in the constructor.
     */
    public interface TimestampListener{
        void onTimestamp(long timestamp);
    }
}
