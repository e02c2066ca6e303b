package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.screenrecorder.tool.DrawingView;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawing on the screen over a recording: the pencil overlay and its menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureDevice.Recorder.class)
public class DrawingTest {
    private Application app;
    private SettingsStore settings;
    private ServiceController<MainService> service;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        settings = new SettingsStore(app);
        service = record(app);
    }

    /** Starts MainService with the capture the system granted, on a device with an accelerometer. */
    static ServiceController<MainService> record(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        new SettingsStore(app).setVideoFolder(new File(Environment.getExternalStorageDirectory(), "Recordings").getAbsolutePath());
        Intent start = new Intent(app, MainService.class)
                .putExtra(Intent.EXTRA_INTENT, ScreenCaptureDevice.grant())
                .putExtra("RESULT_CODE", Activity.RESULT_OK);
        ServiceController<MainService> service = Robolectric.buildService(MainService.class, start).create();
        shadowOf((SensorManager) service.get().getSystemService(Context.SENSOR_SERVICE))
                .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** The overlay window holding a view with this id, or null. */
    static View window(int id) {
        ShadowWindowManagerImpl windows = Shadow.extract(ApplicationProvider.getApplicationContext().getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews().stream().filter(v -> v.findViewById(id) != null).findFirst().orElse(null);
    }

    static void shake(Context context) throws InterruptedException {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (float x : new float[]{0f, 40f}) {
            Thread.sleep(100); // the detector reads the wall clock
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{x, 0f, 0f}).build());
        }
    }

    private void click(int id) {
        window(R.id.menuView).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void stroke(DrawingView view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 80, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 80, 0));
    }

    @SuppressWarnings("unchecked")
    private static int strokes(DrawingView view) throws Exception {
        Field field = DrawingView.class.getDeclaredField("strokes");
        field.setAccessible(true);
        return ((List<Object>) field.get(view)).size();
    }

    private long closedDialogs() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())).count();
    }

    private void send(Notification.Action action) throws Exception {
        action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNotificationOpensDrawingThatUndoesRedoesClearsHidesAndCloses() throws Exception {
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        send(running.actions[1]);
        DrawingView draw = (DrawingView) window(R.id.draw_view).findViewById(R.id.draw_view);

        stroke(draw);
        stroke(draw);
        click(R.id.undo);
        assertEquals(1, strokes(draw));
        click(R.id.redo);
        assertEquals(2, strokes(draw));
        click(R.id.clear);
        assertEquals(0, strokes(draw));

        click(R.id.visible);
        assertEquals(View.GONE, draw.getVisibility());
        click(R.id.visible);
        assertEquals(View.VISIBLE, draw.getVisibility());

        click(R.id.close);
        assertNull(window(R.id.draw_view));
        assertNull(window(R.id.menuView));

        send(shadowOf(service.get()).getLastForegroundNotification().actions[2]);
        assertEquals("the stop action folds the shade away", 1, closedDialogs());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void penEraserSizesAndColourAreChosenAndKept() {
        app.sendBroadcast(new Intent("main_service_api").putExtra("CONTROL_SERVICE", "DRAW"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> sizes = SizeUtils.getSizes();

        // the pen is on: a tap on it opens its size dialog, at the stored size
        click(R.id.brush);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(2, settings.getPencilSize());
        click(R.id.brush);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar slider = dialog.getCustomView().findViewById(R.id.slider_seekbar);
        assertEquals(2, slider.getProgress());
        slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(app.getString(R.string.brush_px_size, sizes.get(3)),
                ((TextView) dialog.getCustomView().findViewById(R.id.message)).getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(3, settings.getPencilSize());

        // the first tap on the eraser switches to it, the second opens its size dialog
        click(R.id.eraser);
        assertEquals(dialog, ShadowDialog.getLatestDialog());
        click(R.id.eraser);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(4, settings.getEraserSize());
        assertEquals(3, settings.getPencilSize());

        click(R.id.color_edit);
        MaterialDialog colours = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((ViewGroup) colours.getCustomView().findViewById(R.id.color_grid)).getChildAt(3).performClick();
        assertEquals(0xFFF44336, settings.getPencilColor());
        assertFalse(colours.isShowing());
    }

    @Test
    public void theCornerAndShakeOptionsMoveTheMenuAndHideTheDrawing() throws Exception {
        app.sendBroadcast(new Intent("main_service_api").putExtra("CONTROL_SERVICE", "DRAW"));
        shadowOf(Looper.getMainLooper()).idle();
        View menu = window(R.id.menuView);

        click(R.id.corner);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.right).performClick();
        assertEquals(4, settings.getCornerPencilControl());
        assertEquals(Gravity.TOP | Gravity.END, ((WindowManager.LayoutParams) menu.getLayoutParams()).gravity);

        click(R.id.vibration);
        View options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ((CheckBox) options.findViewById(R.id.hiddenMenuBar)).setChecked(true);
        assertFalse("hidden needs the menu bar", ((CheckBox) options.findViewById(R.id.hiddenMenuBar)).isChecked());
        ((CheckBox) options.findViewById(R.id.drawingMode)).setChecked(true);
        assertTrue(settings.getToggleDrawMode());
        View draw = window(R.id.draw_view).findViewById(R.id.draw_view);
        shake(service.get());
        assertEquals(View.GONE, draw.getVisibility());

        ((CheckBox) options.findViewById(R.id.menuBar)).setChecked(true);
        assertFalse(settings.getToggleDrawMode());
        assertTrue(settings.getToggleMenuBar());
    }
}
