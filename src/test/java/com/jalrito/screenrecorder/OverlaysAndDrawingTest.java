/*
 * Robolectric tests of the windows MainService shows while recording. A test commits its overlay
 * preferences, then starts the service through ScreenCaptureDevice.record with the shadow Recorder
 * in place. It finds each overlay window by a view id through window() and drives it with
 * synthetic touches, clicks and broadcasts. Outcomes are read back from shared preferences, window
 * layout params, broadcast statuses and whether the service stopped itself.
 */
package com.jalrito.screenrecorder;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.screenrecorder.tool.DrawingView;
import com.jalrito.utilscommon.ServiceActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static com.jalrito.screenrecorder.ScreenCaptureDevice.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What MainService puts on the screen while it records: the overlays and the drawing tools. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureDevice.Recorder.class)
public class OverlaysAndDrawingTest {
    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by record(). The tests reach the running MainService and its stop state through it.
     */
    private ServiceController<MainService> service;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the folder is stored before a test starts the service.
        prefs.edit().putString("video_folder",
                new File(Environment.getExternalStorageDirectory(), "Recordings").getAbsolutePath()).commit();
    }

    private void record() {
        service = ScreenCaptureDevice.record(app);
    }

    /**
     * The given time is used as both the down time and the event time, with meta state 0. Callers
     * space a gesture's events by passing increasing times.
     */
    private static void touch(View view, int action, float x, float y, long time) {
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    @Test
    public void overlaysShowAndAMovedOneKeepsItsPlacePerOrientation() {
        // the timer and the magic button: OverlaysTest
        prefs.edit().putBoolean("red_blinking_dot", true)
                .putBoolean("logo_check", true).putBoolean("text_check", true).putString("text", "Hello").commit();
        record();
        assertNotNull(window(R.id.logoService));
        assertEquals("Hello", ((TextView) window(R.id.bannerService).findViewById(R.id.bannerService)).getText().toString());

        // Dragging from (10,10) to (60,40) moves the banner by (50,30). That offset is stored as
        // text_x=50 and text_y=30.
        View banner = window(R.id.bannerService);
        long t = SystemClock.uptimeMillis();
        touch(banner, MotionEvent.ACTION_DOWN, 10, 10, t);
        touch(banner, MotionEvent.ACTION_MOVE, 60, 40, t + 50);
        touch(banner, MotionEvent.ACTION_UP, 60, 40, t + 100);
        assertEquals(50, prefs.getInt("text_x", 0));
        assertEquals(30, prefs.getInt("text_y", 0));
        // In landscape the banner's x is 0, because the offset saved in portrait does not carry
        // over. Back in portrait, x returns to 50, so a moved overlay keeps its place separately
        // per orientation.
        RuntimeEnvironment.setQualifiers("+land");
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(0, ((WindowManager.LayoutParams) banner.getLayoutParams()).x);
        RuntimeEnvironment.setQualifiers("+port");
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(50, ((WindowManager.LayoutParams) banner.getLayoutParams()).x);

        // the red dot: a tap pauses, a double tap stops
        View dot = window(R.id.red_blinking);
        t = SystemClock.uptimeMillis();
        touch(dot, MotionEvent.ACTION_DOWN, 5, 5, t);
        touch(dot, MotionEvent.ACTION_UP, 5, 5, t + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("STATUS_PAUSED", lastStatus());
        t = SystemClock.uptimeMillis();
        // Tap-up at t+50 and a second down at t+150 make a double tap, which stops the service.
        touch(dot, MotionEvent.ACTION_DOWN, 5, 5, t);
        touch(dot, MotionEvent.ACTION_UP, 5, 5, t + 50);
        touch(dot, MotionEvent.ACTION_DOWN, 5, 5, t + 150);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aPreviewTurnedThenStoppedLeavesNoRecordingOverlays() {
        // Preview mode with the timer, red dot and magic button all enabled. After stopping and
        // destroying the service, none of those windows may remain.
        prefs.edit().putBoolean("time_recording", true).putBoolean("red_blinking_dot", true)
                .putBoolean("magic_button", true).commit();
        ShadowSettings.setCanDrawOverlays(true);
        // Built directly rather than through record(), so that "mode" is "preview".
        // startCommand(0, 1) passes no flags and start id 1.
        service = Robolectric.buildService(MainService.class, new Intent(app, MainService.class).putExtra("mode", "preview"))
                .create().startCommand(0, 1);
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        // The STOP action carries the same preview mode extra as the start intent.
        app.sendBroadcast(new Intent("main_service_api").putExtra("mode", "preview")
                .putExtra(ServiceActions.startOrStopAction, "STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Destroying the service must remove the overlay windows; window() then returns null for
        // each id.
        service.destroy();
        assertNull(window(R.id.timerService));
        assertNull(window(R.id.red_blinking));
        assertNull(window(R.id.magic_button));
    }

    /**
     * Walks the recorded broadcasts from newest to oldest and returns the first status that is
     * neither null nor STATUS_PROGRESS, or null when none matches. For example, with STARTED,
     * PROGRESS, PAUSED, PROGRESS, it returns PAUSED.
     */
    private String lastStatus() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            String status = sent.get(i).getStringExtra(ServiceActions.statusExtra);
            if (status != null && !"STATUS_PROGRESS".equals(status)) return status;
        }
        return null;
    }

    @Test
    public void drawingOnTheScreen() {
        record();
        // The DRAW command opens two windows: the drawing surface and the tool bar. The tool bar's
        // window is found by the brush id.
        app.sendBroadcast(new Intent("main_service_api").putExtra("CONTROL_SERVICE", "DRAW"));
        shadowOf(Looper.getMainLooper()).idle();
        View tools = window(R.id.brush);
        DrawingView drawing = window(R.id.draw_view).findViewById(R.id.draw_view);
        // Read by reflection as the live list, so the size checks below follow every later change.
        List<?> strokes = ReflectionHelpers.getField(drawing, "strokes");

        tools.findViewById(R.id.eraser).performClick();
        assertTrue(drawing.isErasing());
        tools.findViewById(R.id.brush).performClick();
        assertTrue(drawing.isPainting());
        long t = SystemClock.uptimeMillis();
        // A down at (10,10), a move to (80,90) and an up make exactly one stroke. Undo then
        // removes it, redo puts it back, and clear empties the list.
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 80, 90, 0));
        drawing.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 80, 90, 0));
        assertEquals(1, strokes.size());
        tools.findViewById(R.id.undo).performClick();
        assertEquals(0, strokes.size());
        tools.findViewById(R.id.redo).performClick();
        assertEquals(1, strokes.size());
        tools.findViewById(R.id.clear).performClick();
        assertEquals(0, strokes.size());

        // pen size: a tap while painting opens the slider
        tools.findViewById(R.id.brush).performClick();
        MaterialDialog size = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar slider = size.getCustomView().findViewById(R.id.slider_seekbar);
        ((SeekBar.OnSeekBarChangeListener) ReflectionHelpers.getField(slider, "mOnSeekBarChangeListener")).onProgressChanged(slider, 3, true);
        size.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(3, prefs.getInt("pencil_size", -1));

        // colour
        tools.findViewById(R.id.color_edit).performClick();
        MaterialDialog colours = (MaterialDialog) ShadowDialog.getLatestDialog();
        android.view.ViewGroup grid = colours.getCustomView().findViewById(R.id.color_grid);
        // Picking the second swatch stores some pencil_color. Only its presence is checked.
        grid.getChildAt(1).performClick();
        assertTrue(prefs.contains("pencil_color"));

        // hide and show the drawing
        tools.findViewById(R.id.visible).performClick();
        // Hiding sets the drawing view to GONE and shrinks its window's width to 1.
        assertEquals(View.GONE, drawing.getVisibility());
        assertEquals(1, ((WindowManager.LayoutParams) window(R.id.draw_view).getLayoutParams()).width);
        tools.findViewById(R.id.visible).performClick();
        assertEquals(View.VISIBLE, drawing.getVisibility());

        // the corner of the tools, and the shake options
        tools.findViewById(R.id.corner).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.right).performClick();
        // Choosing "right" in the corner dialog stores 4 and moves the tool window to TOP | END
        // gravity.
        assertEquals(4, prefs.getInt("corner_pencil_control", 0));
        assertEquals(Gravity.TOP | Gravity.END, ((WindowManager.LayoutParams) window(R.id.brush).getLayoutParams()).gravity);
        window(R.id.brush).findViewById(R.id.vibration).performClick();
        ((CheckBox) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.menuBar)).setChecked(true);
        assertTrue(prefs.getBoolean("toggle_menu_bar", false));

        // Closing the tools removes both drawing windows, but recording goes on: the service has
        // not stopped itself.
        window(R.id.brush).findViewById(R.id.close).performClick();
        assertNull(window(R.id.draw_view));
        assertNull(window(R.id.brush));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }
}
