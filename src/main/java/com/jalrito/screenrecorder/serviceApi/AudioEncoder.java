package com.jalrito.screenrecorder.serviceApi;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.jalrito.utilscommon.log.DebugLog;

import java.nio.ByteBuffer;

/**
 * AAC encoder fed with 16-bit PCM from the microphone thread. Each chunk is stamped with the time
 * since start() less the pauses, and the encoded samples go to the callback.
 */
public class AudioEncoder extends MediaEncoder {
    private static final long TIMEOUT_US = 10000;

    private final e.f.a.a.b callback;
    private int bytesPerSecond;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public AudioEncoder(e.f.a.a.b callback) {
        this.callback = callback;
    }

    public boolean prepareAudioEncoder(int bitrate, int sampleRate, boolean isStereo) {
        int channels = isStereo ? 2 : 1;
        bytesPerSecond = sampleRate * channels * 2;
        try {
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            return true;
        } catch (Exception e) {
            DebugLog.error(AudioEncoder.class.getSimpleName(), "prepareAudioEncoder " + e);
            stop();
            return false;
        }
    }

    /**
     * Queues size bytes, over several input buffers when one is too small, then hands on what the
     * encoder has ready. A chunk the encoder has no room for is dropped.
     */
    public void inputPcmData(byte[] buffer, int size) {
        if (!running) {
            return;
        }
        try {
            long timeUs = recordedTimeUs();
            int offset = 0;
            while (offset < size) {
                int index = codec.dequeueInputBuffer(TIMEOUT_US);
                if (index < 0) {
                    break;
                }
                ByteBuffer input = codec.getInputBuffer(index);
                input.clear();
                int length = Math.min(size - offset, input.remaining());
                input.put(buffer, offset, length);
                codec.queueInputBuffer(index, 0, length, timeUs + offset * 1000000L / bytesPerSecond, 0);
                offset += length;
                drain();
            }
        } catch (IllegalStateException e) {
            DebugLog.error(AudioEncoder.class.getSimpleName(), "inputPcmData " + e);
        }
    }

    private void drain() {
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                callback.c(codec.getOutputFormat());
            } else if (index >= 0) {
                ByteBuffer output = codec.getOutputBuffer(index);
                // The stream's configuration travels in the output format, not as a sample.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0 && output != null) {
                    callback.d(output, info);
                }
                codec.releaseOutputBuffer(index, false);
            }
        }
    }

    public void stop() {
        running = false;
        releaseCodec();
    }
}
