/*
 * Runs a Camera2 preview into the public textureView. The surface texture listener starts the
 * work. openCamera picks the camera and preview size, sets the view's aspect ratio and transform,
 * then opens the camera asynchronously. The state callback keeps the device, and startPreview
 * builds a capture session with a repeating preview request. closeCamera clears the opening flag
 * and closes the session and then the device; a device that opens afterwards is closed in
 * onOpened. textureView must be assigned, with surfaceTextureListener installed on it, before its
 * texture becomes available.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.WindowManager;

import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Camera2 preview of the camera overlay, shown in an AutoFitTextureView. The camera and the ratio
 * come from the settings; the preview size is the smallest of that ratio covering the view.
 * Camera callbacks run on the thread that opened the camera.
 */
public class CameraController {
    /**
     * This is assigned from outside. openCamera and startPreview use it without a check;
     * configureTransform skips when it is null.
     */
    public AutoFitTextureView textureView;

    public final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            // The texture's pixel size drives both the preview size choice and the transform.
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            // Only the transform is redone; the camera and preview size stay as they are.
            configureTransform(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            // Returning true lets TextureView release the texture itself; the camera is closed
            // only through closeCamera.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };

    private final Context context;
    private final WindowManager windowManager;
    private final SettingsStore settings;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    /**
     * Chosen in openCamera and read by startPreview and configureTransform; it is null until the
     * first open.
     */
    private Size previewSize;
    /** Set while a camera is wanted, so a camera that opens after closeCamera() is closed again. */
    private boolean opening;

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // closeCamera ran while the asynchronous open was in flight, so the late device is
            // closed at once.
            if (!opening) {
                camera.close();
                return;
            }
            cameraDevice = camera;
            // The field is set first because startPreview works through cameraDevice.
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            camera.close();
            // Clearing the field stops closeCamera from closing the device twice and makes a later
            // onConfigured return early.
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            // The error is only logged; no new open is attempted.
            MainApplication.logException(new Exception("camera error " + error));
        }
    };

    public CameraController(Context context, WindowManager windowManager, SettingsStore settings) {
        this.context = context;
        this.windowManager = windowManager;
        this.settings = settings;
    }

    public void openCamera(int width, int height) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = chooseCamera(manager);
            // The device has no camera at all.
            if (cameraId == null) {
                return;
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId)
                    .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return;
            }
            previewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), width, height);
            // Camera sizes are landscape; upright, the preview is turned a quarter.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // For example, a 1280x720 preview gives a 1280:720 ratio in landscape and 720:1280
                // upright.
                textureView.setAspectRatio(previewSize.getWidth(), previewSize.getHeight());
            } else {
                textureView.setAspectRatio(previewSize.getHeight(), previewSize.getWidth());
            }
            // The transform reads previewSize, so it has to come after the size is chosen.
            configureTransform(width, height);
            // This is set before the request so that onOpened accepts the device.
            opening = true;
            manager.openCamera(cameraId, stateCallback, null);
        } catch (CameraAccessException | SecurityException | IllegalArgumentException e) {
            MainApplication.logException(e);
        }
    }

    /**
     * The stored camera when the device has it, otherwise the first front camera, otherwise the
     * first camera.
     */
    private String chooseCamera(CameraManager manager) throws CameraAccessException {
        String[] ids = manager.getCameraIdList();
        String stored = settings.getCamera();
        for (String id : ids) {
            // Matching is by equality, so a stored value of null or an id the device no longer has
            // falls through.
            if (id.equals(stored)) {
                return id;
            }
        }
        for (String id : ids) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                return id;
            }
        }
        // Null means no camera, and openCamera then stops.
        return ids.length > 0 ? ids[0] : null;
    }

    /**
     * Among the sizes of the stored ratio (all sizes when none has it), the smallest that covers
     * the view on both sides, or else the largest.
     */
    private Size choosePreviewSize(Size[] sizes, int viewWidth, int viewHeight) {
        String ratio = settings.getCameraRatio();
        List<Size> candidates = new ArrayList<>();
        for (Size size : sizes) {
            Size reduced = MediaUtils.reduceSize(size);
            // Each size is matched by joining MediaUtils.reduceSize's width and height with "x"
            // and comparing the result to the stored ratio string.
            if (ratio.equals(reduced.getWidth() + "x" + reduced.getHeight())) {
                candidates.add(size);
            }
        }
        if (candidates.isEmpty()) {
            Collections.addAll(candidates, sizes);
        }
        List<Size> bigEnough = new ArrayList<>();
        for (Size size : candidates) {
            // Long side is compared with long side and short with short, so orientation does not
            // matter. A 1920x1080 size covers a 1080x1920 view.
            if (Math.max(size.getWidth(), size.getHeight()) >= Math.max(viewWidth, viewHeight)
                    && Math.min(size.getWidth(), size.getHeight()) >= Math.min(viewWidth, viewHeight)) {
                bigEnough.add(size);
            }
        }
        // The result is the smallest covering size by area, or else the largest of all. With
        // 1280x720, 1920x1080 and 3840x2160 on offer, a 1080x1920 view gets 1920x1080, and a
        // 2160x4000 view, which none covers, gets 3840x2160.
        return bigEnough.isEmpty() ? Collections.max(candidates, new SizeComparator())
                : Collections.min(bigEnough, new SizeComparator());
    }

    private void startPreview() {
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // With no texture there is no preview, but the device stays open.
        if (texture == null) {
            return;
        }
        // The buffer takes the camera's size, and configureTransform maps it onto the view.
        texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        final Surface surface = new Surface(texture);
        try {
            final CaptureRequest.Builder request = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(surface);
            cameraDevice.createCaptureSession(Collections.singletonList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // The camera was closed or lost before the session was ready, so the session
                    // is not kept.
                    if (cameraDevice == null) {
                        return;
                    }
                    captureSession = session;
                    try {
                        // Continuous video autofocus is added to the builder captured from the
                        // enclosing call before the request repeats.
                        request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                        session.setRepeatingRequest(request.build(), null, null);
                    } catch (CameraAccessException | IllegalStateException e) {
                        MainApplication.logException(e);
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    MainApplication.logException(new Exception("camera preview not configured"));
                }
            }, null);
        } catch (CameraAccessException | IllegalStateException e) {
            MainApplication.logException(e);
        }
    }

    /**
     * With the display turned a quarter, the texture is turned back and scaled to fill the view.
     */
    private void configureTransform(int viewWidth, int viewHeight) {
        if (textureView == null || previewSize == null) {
            return;
        }
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
        // Width and height are swapped, giving the buffer's upright shape.
        RectF bufferRect = new RectF(0, 0, previewSize.getHeight(), previewSize.getWidth());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        // Only quarter turns need the scale. At 180 degrees the image is just rotated, and at 0
        // the identity matrix resets any earlier transform.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // For example, a 1920x1080 view with a 1280x720 preview gives max(1080/720, 1920/1280)
            // = 1.5.
            float scale = Math.max((float) viewHeight / previewSize.getHeight(), (float) viewWidth / previewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 is 1 and ROTATION_270 is 3, so this gives -90 and +90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else if (rotation == Surface.ROTATION_180) {
            matrix.postRotate(180, centerX, centerY);
        }
        textureView.setTransform(matrix);
    }

    public void closeCamera() {
        // The flag is cleared first so that an open still in flight ends in onOpened closing the
        // device.
        opening = false;
        if (captureSession != null) {
            // The session is closed before the device it belongs to.
            captureSession.close();
            captureSession = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Orders camera output sizes by their area, smallest first.
     */
    public static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The areas are computed as longs so large sizes cannot overflow int. Long.signum then
            // reduces the difference to -1, 0 or 1 without a lossy cast.
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
