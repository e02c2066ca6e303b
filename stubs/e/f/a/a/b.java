// Stand-in for the encoder library's AAC output callback (not served by any registry).
package e.f.a.a;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface b {
    /** The AAC encoder's output format, once known. */
    void c(MediaFormat mediaFormat);

    /** One encoded AAC sample. */
    void d(ByteBuffer aacBuffer, MediaCodec.BufferInfo info);
}
