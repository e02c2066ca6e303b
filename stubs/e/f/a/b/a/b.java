// Stand-in for the encoder library's PCM callback (not served by any registry).
package e.f.a.b.a;

public interface b {
    /** size bytes of 16-bit PCM read from the microphone. */
    void b(byte[] pcmBuffer, int size);
}
