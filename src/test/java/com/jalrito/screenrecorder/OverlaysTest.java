/*
 * Robolectric tests of further overlays MainService shows while recording: the elapsed-time
 * display, a long press on the red dot, the magic button's gestures, and the camera preview. Each
 * test commits preferences to the default shared preferences, starts the service through
 * ScreenCaptureDevice.record with the shadow Recorder, and finds windows by view id through
 * ScreenCaptureDevice.window. The camera test also registers fake cameras with the shadow
 * CameraManager before starting.
 */
package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.jalrito.screenrecorder.serviceApi.AutoFitTextureView;
import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.utilscommon.ServiceActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Overlays the settings turn on, beside what other tests cover: timer, red dot's long press, magic button, camera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureDevice.Recorder.class)
public class OverlaysTest {
    private Application app;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
    }

    @Test
    public void theTimerCountsAndALongPressOnTheRedDotOpensDrawing() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("time_recording", true).putBoolean("red_blinking_dot", true).commit();
        ServiceController<MainService> service = ScreenCaptureDevice.record(app);
        // After 2 s of looper time, the timer must read the text MediaUtils.formatDuration gives
        // for 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MediaUtils.formatDuration(2000),
                ((TextView) ScreenCaptureDevice.window(R.id.timerService).findViewById(R.id.timerService)).getText().toString());

        View dot = ScreenCaptureDevice.window(R.id.red_blinking);
        long t = SystemClock.uptimeMillis();
        // The finger stays down for a full second of looper time before lifting. That long press
        // opens the drawing window.
        dot.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        dot.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        assertNotNull(ScreenCaptureDevice.window(R.id.draw_view));
        service.destroy();
    }

    @Test
    public void theMagicButtonPausesOnATapDrawsOnALongPressAndStopsOnADoubleTap() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("magic_button", true).commit();
        ServiceController<MainService> service = ScreenCaptureDevice.record(app);
        View button = ScreenCaptureDevice.window(R.id.magic_button).findViewById(R.id.magic_button);
        // A single click followed by 600 ms of looper time pauses. Here the very last broadcast is
        // checked directly, with no STATUS_PROGRESS filtering.
        button.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals("STATUS_PAUSED", sent.get(sent.size() - 1).getStringExtra(ServiceActions.statusExtra));
        // A long click opens drawing. Two clicks back to back then count as a double tap and stop
        // the service.
        button.performLongClick();
        assertNotNull(ScreenCaptureDevice.window(R.id.draw_view));
        button.performClick();
        button.performClick();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /**
     * Builds shadow camera characteristics with the given lens facing and a stream configuration
     * map that offers only the one output size.
     */
    private static CameraCharacteristics camera(int facing, Size size) {
        CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(camera);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(size).build());
        return camera;
    }

    @Test
    public void theCameraPreviewTakesItsSizeAndRatioFromTheSettingsAndShowsTheFrontCamera() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // The back camera "0" offers 1920x1080 and the front camera "1" offers 1280x960. Only the
        // front camera's size affects the measured shape checked below.
        shadowOf(cameras).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, new Size(1920, 1080)));
        shadowOf(cameras).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, new Size(1280, 960)));
        // 30 % of the shorter screen side, 4 wide for 3 high
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("camera_check", true).putInt("camera_size", 5).putString("camera_ratio", "4x3").commit();
        ServiceController<MainService> service = ScreenCaptureDevice.record(app);

        AutoFitTextureView preview = ScreenCaptureDevice.window(R.id.texture).findViewById(R.id.texture);
        DisplayMetrics screen = app.getResources().getDisplayMetrics();
        // Integer arithmetic. On a 1080x1920 screen, for example, side is 1080*30/100 = 324, and
        // the 4x3 ratio makes the height 4*324/3 = 432.
        int side = Math.min(screen.widthPixels, screen.heightPixels) * 30 / 100;
        assertEquals(side, preview.getLayoutParams().width);
        assertEquals(4 * side / 3, preview.getLayoutParams().height);

        // the device's surface becomes ready; upright, the front camera's 1280x960 stands 3 wide for 4 high
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), side, 4 * side / 3);
        shadowOf(Looper.getMainLooper()).idle();
        // Measured in a side-by-side square, the view keeps the 3:4 shape of the rotated 1280x960
        // output. With side 324 that gives 243 wide by 324 high.
        preview.measure(View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(side, View.MeasureSpec.EXACTLY));
        assertEquals(3 * side / 4, preview.getMeasuredWidth());
        assertEquals(side, preview.getMeasuredHeight());
        service.destroy();
    }
}
