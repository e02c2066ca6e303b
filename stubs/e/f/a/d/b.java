// Stand-in for the encoder library's H.264 output callback (not served by any registry).
package e.f.a.d;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface b {
    /** The stream's SPS and PPS, once known. */
    void a(ByteBuffer sps, ByteBuffer pps);

    /** The H.264 encoder's output format, once known. */
    void e(MediaFormat mediaFormat);

    /** One encoded H.264 sample. */
    void f(ByteBuffer h264Buffer, MediaCodec.BufferInfo info);
}
