// Stand-in for the encoder library's microphone manager (not served by any registry): reads 16-bit
// PCM with AudioRecord on its own thread and hands each chunk to the callback; muted, it hands on
// silence of the same length.
package e.f.a.b.a;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;

import java.util.Arrays;

public class c_2 {
    private static final int CHUNK_SIZE = 2048;

    private final b callback;
    private AudioRecord audioRecord;
    private int bytesPerSecond;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean muted;

    public c_2(b callback) {
        this.callback = callback;
    }

    /** create: sets up the microphone. */
    public void e(int sampleRate, boolean isStereo, boolean echoCanceler, boolean noiseSuppressor) {
        int channel = isStereo ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
        bytesPerSecond = sampleRate * (isStereo ? 2 : 1) * 2;
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channel, AudioFormat.ENCODING_PCM_16BIT), CHUNK_SIZE * 2);
        // a whole number of 16-bit stereo frames
        bufferSize = (bufferSize + 3) / 4 * 4;
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, sampleRate, channel,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (echoCanceler && AcousticEchoCanceler.isAvailable()) {
            AcousticEchoCanceler canceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if (canceler != null) {
                canceler.setEnabled(true);
            }
        }
        if (noiseSuppressor && NoiseSuppressor.isAvailable()) {
            NoiseSuppressor suppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
            if (suppressor != null) {
                suppressor.setEnabled(true);
            }
        }
    }

    /** start: reads the microphone until l() is called. */
    public void k() {
        if (audioRecord == null || running) {
            return;
        }
        audioRecord.startRecording();
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[CHUNK_SIZE];
                long startNanos = System.nanoTime();
                long bytesRead = 0;
                while (running) {
                    int size = audioRecord.read(buffer, 0, buffer.length);
                    if (size < 0) {
                        // an error code: the microphone is gone
                        break;
                    }
                    if (muted) {
                        Arrays.fill(buffer, 0, size, (byte) 0);
                    }
                    callback.b(buffer, size);
                    // Sound comes no faster than it is played, even from a source that never
                    // blocks.
                    bytesRead += size;
                    long aheadMillis = bytesRead * 1000 / bytesPerSecond - (System.nanoTime() - startNanos) / 1000000;
                    if (aheadMillis > 0) {
                        try {
                            Thread.sleep(aheadMillis);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            }
        }, "microphone");
        thread.start();
    }

    /** mute: silence replaces what the microphone hears. */
    public void i() {
        muted = true;
    }

    /** stop: ends the reading thread and releases the microphone. */
    public void l() {
        running = false;
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (audioRecord != null) {
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                audioRecord.stop();
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
