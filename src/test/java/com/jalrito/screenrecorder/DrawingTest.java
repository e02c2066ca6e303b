/*
 * Robolectric tests of the drawing overlay that MainService shows over a recording, using
 * ScreenCaptureDevice helpers. Its Recorder is installed as a shadow, record starts the service,
 * window finds the overlay window holding a view id, and shake triggers the service's shake
 * handling. setUp stores a video folder before the recording starts. Drawing is switched on either
 * by an action of the running notification or by a "main_service_api" broadcast whose
 * CONTROL_SERVICE extra is DRAW. The tests then work the menu window, its MaterialDialogs and the
 * stored settings.
 */
package com.jalrito.screenrecorder;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // A video folder under external storage is set before record starts the service.
        settings.setVideoFolder(new File(Environment.getExternalStorageDirectory(), "Recordings").getAbsolutePath());
        service = ScreenCaptureDevice.record(app);
    }

    /**
     * Clicks a view in the window that holds menuView, then idles so work posted by the click has
     * run before the next assertion.
     */
    private void click(int id) {
        ScreenCaptureDevice.window(R.id.menuView).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts ACTION_CLOSE_SYSTEM_DIALOGS broadcasts; each one is how closing the notification
     * shade shows up here.
     */
    private long closedDialogs() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())).count();
    }

    /**
     * Fires the action's PendingIntent as the system would on a tap, then idles so the service has
     * handled it.
     */
    private void send(Notification.Action action) throws Exception {
        action.actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theNotificationsActionsDrawPauseResumeAndStop() throws Exception {
        // As used here, action 0 pauses or resumes, action 1 turns on drawing and action 2 stops.
        Notification running = shadowOf(service.get()).getLastForegroundNotification();
        send(running.actions[1]);
        assertTrue(ScreenCaptureDevice.window(R.id.draw_view).findViewById(R.id.draw_view).isShown());
        send(running.actions[0]);
        Notification paused = shadowOf(service.get()).getLastForegroundNotification();
        // After pausing, the notification is rebuilt and action 0 reads resume.
        assertEquals(app.getString(R.string.resume), paused.actions[0].title.toString());
        send(paused.actions[0]);
        assertEquals(app.getString(R.string.pause), shadowOf(service.get()).getLastForegroundNotification().actions[0].title.toString());
        // pause, resume and stop fold the notification shade away
        assertEquals(2, closedDialogs());
        // Stop uses the action captured from the first notification. It adds the third
        // shade-closing broadcast and the service stops itself.
        send(running.actions[2]);
        assertEquals(3, closedDialogs());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void sizeDialogsClosedWithoutDraggingKeepTheStoredSizes() {
        // Turns draw mode on, which shows the menu window that click() searches.
        app.sendBroadcast(new Intent("main_service_api").putExtra("CONTROL_SERVICE", "DRAW"));
        shadowOf(Looper.getMainLooper()).idle();
        // the pen is on: a tap on it opens its size dialog; the eraser's opens on a second tap
        click(R.id.brush);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The first tap selects the eraser; only the second opens its size dialog.
        click(R.id.eraser);
        click(R.id.eraser);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Both dialogs closed unchanged, so the stored pencil size stays 2 and the eraser size 4.
        assertEquals(2, settings.getPencilSize());
        assertEquals(4, settings.getEraserSize());
    }

    @Test
    public void openingTheShakeOptionsChangesNoSetting() {
        // All three are set on before the options open, and the dialog must only show them, not
        // write them.
        settings.setToggleMenuBar(true);
        settings.setDefaultHiddenMenuBar(true);
        settings.setStopOnShake(true);
        app.sendBroadcast(new Intent("main_service_api").putExtra("CONTROL_SERVICE", "DRAW"));
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.vibration);
        View options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        assertTrue(((CheckBox) options.findViewById(R.id.hiddenMenuBar)).isChecked());
        assertTrue(settings.getDefaultHiddenMenuBar());
        assertTrue(settings.getStopOnShake());
    }

    @Test
    public void withDrawModeOnAShakeHidesTheDrawing() throws Exception {
        app.sendBroadcast(new Intent("main_service_api").putExtra("CONTROL_SERVICE", "DRAW"));
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.vibration);
        View options = ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView();
        ((CheckBox) options.findViewById(R.id.hiddenMenuBar)).setChecked(true);
        assertFalse("hidden needs the menu bar", ((CheckBox) options.findViewById(R.id.hiddenMenuBar)).isChecked());
        assertFalse(settings.getDefaultHiddenMenuBar());
        ((CheckBox) options.findViewById(R.id.drawingMode)).setChecked(true);
        // Checking drawingMode stores the setting at once, with no confirm button.
        assertTrue(settings.getToggleDrawMode());
        View draw = ScreenCaptureDevice.window(R.id.draw_view).findViewById(R.id.draw_view);
        // A shake with draw-on-shake enabled hides the drawing view.
        ScreenCaptureDevice.shake(service.get());
        assertEquals(View.GONE, draw.getVisibility());
    }
}
