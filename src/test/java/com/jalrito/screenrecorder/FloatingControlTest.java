/*
 * Tests ControlService's floating bubble. windows() reads every view added through the window
 * manager shadow, and find() searches them by id. status() broadcasts a service status and idles,
 * and sent() counts control broadcasts by their CONTROL_SERVICE extra. The three arc menu items
 * act according to state: before recording, item 1 opens ProjectManagerActivity. While MainService
 * is listed as running and STATUS_STARTED was sent, items 2, 3 and 1 send PAUSE, DRAW and STOP.
 * After STATUS_FINISHED with no service listed, item 2 opens MainActivity and item 3 starts an
 * activity carrying the status.
 */
package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.jalrito.screenrecorder.serviceApi.ControlService;
import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.utilscommon.ServiceActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

import jp.co.recruit_lifestyle.android.floatingview.FloatingView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The floating control of the minimal interface. */
@RunWith(RobolectricTestRunner.class)
public class FloatingControlTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private View find(int id) {
        // findFirst().get() throws when no window holds the id, which fails the test.
        return windows().stream().map(v -> (View) v.findViewById(id)).filter(v -> v != null).findFirst().get();
    }

    private long sent(String command) {
        // Counts every broadcast sent so far, so each count grows over the whole test.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> command.equals(i.getStringExtra("CONTROL_SERVICE"))).count();
    }

    private void status(String status) {
        app.sendBroadcast(new Intent(ServiceActions.actionStatusService).putExtra(ServiceActions.statusExtra, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusNewsBeforeAnyBubbleIsSkipped() {
        // minimal interface off: the service stops itself and builds no bubble
        ServiceController<ControlService> control = Robolectric.buildService(ControlService.class).create().startCommand(0, 1);
        // The service has already stopped itself; these statuses must arrive without a bubble and
        // break nothing.
        status("STATUS_STARTED");
        status("STATUS_PAUSED");
        status("STATUS_FINISHED");
        assertTrue(shadowOf(control.get()).isStoppedBySelf());
    }

    @Test
    public void theBubbleMenuStartsPausesStopsDrawsOpensTheAppAndCloses() {
        // Storage, audio and overlay permissions plus minimal_interface set to true let the
        // service build the bubble.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("minimal_interface", true).commit();
        ServiceController<ControlService> control = Robolectric.buildService(ControlService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        FloatingView head = (FloatingView) windows().stream().filter(v -> v instanceof FloatingView).findFirst().get();

        // a tap on the bubble opens the arc menu
        head.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The assertion treats a menu root window width other than 1 as the menu being open; the
        // service's toString is only the failure message.
        assertTrue(control.get().toString(), ((WindowManager.LayoutParams) find(R.id.item_layout).getRootView().getLayoutParams()).width != 1);

        find(R.id.subMenu1).performClick();
        // No recorder is running yet, so item 1 opens ProjectManagerActivity.
        assertEquals(ProjectManagerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // MainService runs now, as the system lists it
        ActivityManager.RunningServiceInfo recorder = new ActivityManager.RunningServiceInfo();
        recorder.service = new ComponentName(app, MainService.class);
        ShadowActivityManager services = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // MainService is listed as running before STATUS_STARTED, so the items take their
        // recording actions.
        services.setServices(List.of(recorder));
        status("STATUS_STARTED");
        find(R.id.subMenu2).performClick();
        // PAUSE is checked only after 400 ms of main-looper time have passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, sent("PAUSE"));
        find(R.id.subMenu3).performClick();
        assertEquals(1, sent("DRAW"));
        find(R.id.subMenu1).performClick();
        assertEquals(1, sent("STOP"));

        // An empty service list and STATUS_FINISHED put the items into their after-recording
        // actions.
        services.setServices(List.of());
        status("STATUS_FINISHED");
        find(R.id.subMenu2).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        find(R.id.subMenu3).performClick();
        Intent library = shadowOf(app).getNextStartedActivity();
        assertEquals("STATUS_FINISHED", library.getStringExtra(ServiceActions.statusExtra));

        // dropped on the trash, the bubble closes the service
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) head.getLayoutParams();
        // dx moves the bubble to the horizontal center and dy to a point 64 dp down less half its
        // height. For example, at density 1 with a parent 320 wide, a 40 by 40 bubble at x 0 and y
        // 200 gives dx 160 − 20 − 0 = 140 and dy 200 − (64 − 20) = 156.
        float dx = head.getViewParentWidth() / 2f - head.getWidth() / 2f - at.x;
        float dy = at.y - (64 * app.getResources().getDisplayMetrics().density - head.getHeight() / 2f);
        long t = SystemClock.uptimeMillis();
        // Down, move and up with rising times make a drag that ends on the trash.
        head.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, dx, dy, 0));
        head.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, dx, dy, 0));
        assertTrue(shadowOf(control.get()).isStoppedBySelf());
        // Closing also removes the bubble from the window manager.
        assertFalse(windows().contains(head));
    }
}
