/*
 * Runs one screen recording end to end under Robolectric, from the main screen's record button to
 * an MP4 in the save folder. setUp grants storage and audio permissions, allows overlays, sets the
 * save folder to a Recordings directory on external storage and selects the MediaRecorder mode,
 * where the shadow Recorder writes a one-second MP4 on stop. capture() answers
 * ProjectManagerActivity's capture request and builds MainService from the intent it starts. The
 * test starts and stops a recording, then checks the file, the finished notification and the
 * STATUS_FINISHED broadcast, and records again to check where the notification's actions point.
 */
package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording the screen: from the record button to the MP4 in the save folder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureDevice.Recorder.class)
public class RecordingTest {
    /**
     * Application context, set in setUp and read again in the test for the notification manager
     * and the sent broadcasts.
     */
    private Application app;
    /**
     * Save folder the service is told to use; the test later lists it for the recorded files.
     */
    private File folder;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        // Granted up front so the recording path never stops at a runtime permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Robolectric then reports the overlay permission as granted.
        ShadowSettings.setCanDrawOverlays(true);
        folder = new File(Environment.getExternalStorageDirectory(), "Recordings");
        // Stores the absolute path through the app's own settings store, so the service reads the
        // same value a user would have set.
        new SettingsStore(app).setVideoFolder(folder.getAbsolutePath());
        // the standard mode: MediaRecorder (the device's recorder below writes the file)
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putString("recording_mode", "1").commit();
    }

    /** Lets ProjectManagerActivity get the capture the system grants, and returns the service it starts. */
    static ServiceController<MainService> capture(Intent projectManager) {
        // setup() drives the activity through create, start and resume, so by now it has already
        // asked the system for the screen capture.
        ActivityController<ProjectManagerActivity> controller = Robolectric.buildActivity(ProjectManagerActivity.class, projectManager).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        // The pending for-result request, which stands for the system's capture dialog.
        ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
        // Replies as if the user accepted, with RESULT_OK and the intent from grant() that carries
        // the projection token.
        shadow.receiveResult(ask.intent, Activity.RESULT_OK, ScreenCaptureDevice.grant());
        // Once it has handed the grant on, the activity finishes itself.
        assertTrue(controller.get().isFinishing());
        // The service start the activity issued must carry the grant intent under EXTRA_INTENT and
        // RESULT_OK under "RESULT_CODE".
        Intent start = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedService();
        assertEquals(MainService.class.getName(), start.getComponent().getClassName());
        assertNotNull(start.getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals(Activity.RESULT_OK, start.getIntExtra("RESULT_CODE", 0));
        // Builds the service from that exact intent, then create() and startCommand(0, 1), with
        // flags 0 and start id 1; the recording starts inside startCommand.
        return Robolectric.buildService(MainService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void theRecordButtonRecordsTheScreenToAnMp4() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        // The first click does not record yet; it only starts ProjectManagerActivity to ask for
        // the capture.
        activity.findViewById(R.id.fab).performClick();
        Intent projectManager = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProjectManagerActivity.class.getName(), projectManager.getComponent().getClassName());

        ServiceController<MainService> service = capture(projectManager);
        // Runs the main-thread work posted while the service started, so the button has switched
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The button must now show the stop icon, compared by the resource id its drawable was
        // created from.
        assertEquals(R.drawable.ic_stop_white_24dp, shadowOf(((android.widget.ImageView) activity.findViewById(R.id.fab)).getDrawable()).getCreatedFromResId());

        // A second click stops the recording, and the service must have called stopSelf.
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // onDestroy runs before the folder, notification and broadcasts are checked; the idle
        // after it drains what it posted.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // Only files named VScreen_*.mp4 count, and there must be exactly one.
        File[] videos = folder.listFiles((dir, name) -> name.startsWith("VScreen_") && name.endsWith(".mp4"));
        assertEquals(1, videos.length);
        // The notification posted under id 15 must have the finished title and two actions.
        Notification finished = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(15);
        assertEquals(app.getString(R.string.recording_finished), finished.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, finished.actions.length);
        // The first broadcast whose status extra is STATUS_FINISHED; get() throws if there is
        // none, which fails the test.
        Intent finishedBroadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "STATUS_FINISHED".equals(i.getStringExtra(ServiceActions.statusExtra))).findFirst().get();
        assertEquals(videos[0].getAbsolutePath(), finishedBroadcast.getStringExtra("VIDEO_PATH"));

        // a second recording, the first notification untouched: its Share and Edit open the new file
        Thread.sleep(1000); // names have one-second resolution
        // Starts a second recording through the same button and capture steps.
        activity.findViewById(R.id.fab).performClick();
        service = capture(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The second recording is whichever MP4 does not have the first file's name.
        File second = folder.listFiles((dir, name) -> name.endsWith(".mp4") && !name.equals(videos[0].getName()))[0];
        finished = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(15);
        // Each action's saved intent must carry the second file's path, so the notification under
        // the same id now refers to the new recording.
        for (Notification.Action action : finished.actions) {
            assertEquals(second.getAbsolutePath(), shadowOf(action.actionIntent).getSavedIntent().getStringExtra("VIDEO_PATH"));
        }
    }
}
