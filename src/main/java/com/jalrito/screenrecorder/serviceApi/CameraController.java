package com.jalrito.screenrecorder.serviceApi;

import android.util.Size;

import java.util.Comparator;

/**
 * Camera2 preview of the camera overlay, shown in an AutoFitTextureView.
 */
public class CameraController {

    /**
     * Orders camera output sizes by their area, smallest first.
     */
    public static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
