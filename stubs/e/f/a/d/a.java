// Stand-in for the encoder library's video input format (not served by any registry).
package e.f.a.d;

public enum a {
    /** Frames come through the encoder's input Surface. */
    SURFACE
}
