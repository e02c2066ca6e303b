/*
 * Robolectric tests of MainService started through ScreenCaptureDevice.record with the shadow
 * Recorder. They cover stopping at a time limit, on screen-off and on a shake, pause and resume
 * producing one file, the countdown, and a failed start. setUp points video_folder at a Recordings
 * folder and resets the shadow's static broken flag. statuses() and recordings() then read the
 * results from the broadcast history and that folder, and control() sends commands the way other
 * components do.
 */
package com.jalrito.screenrecorder;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.utilscommon.ServiceActions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainService on its own: ways to stop (the notification's: DrawingTest), pause and resume, the countdown, and a failed start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureDevice.Recorder.class)
public class RecordingServiceTest {
    private Application app;
    private SharedPreferences prefs;
    private File folder;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        folder = new File(Environment.getExternalStorageDirectory(), "Recordings");
        prefs.edit().putString("video_folder", folder.getAbsolutePath()).commit();
        // The flag is static, so it would stay set across tests in the same JVM if it were not
        // reset here after the failed-start test.
        ScreenCaptureDevice.Recorder.broken = false;
    }

    /**
     * Lists the status extras of status-service broadcasts only, in send order, dropping
     * STATUS_PROGRESS so the sequence shows state changes alone.
     */
    private List<String> statuses() {
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> ServiceActions.actionStatusService.equals(i.getAction()))
                .map(i -> i.getStringExtra(ServiceActions.statusExtra))
                .filter(s -> !"STATUS_PROGRESS".equals(s)).collect(Collectors.toList());
    }

    /**
     * Sends a CONTROL_SERVICE command on the main_service_api action, then idles so the service
     * handles it before the next step.
     */
    private void control(String command) {
        app.sendBroadcast(new Intent("main_service_api").putExtra("CONTROL_SERVICE", command));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File[] recordings() {
        // Only files whose names start with "VScreen_" count. listFiles returns null when the
        // folder does not exist, which becomes an empty array.
        File[] files = folder.listFiles((dir, name) -> name.startsWith("VScreen_"));
        return files == null ? new File[0] : files;
    }

    @Test
    public void stopsAtTheTimeLimitOnScreenOffAndOnAShake() throws Exception {
        // With a 3 s limit, the service is still running at 2 s and has stopped itself by 4 s.
        prefs.edit().putBoolean("time_limit_recording", true).putString("time_limit", "3").commit();
        ServiceController<MainService> service = ScreenCaptureDevice.record(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        prefs.edit().putBoolean("time_limit_recording", false).putBoolean("stop_on_sleep", true).commit();
        service = ScreenCaptureDevice.record(app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();

        prefs.edit().putBoolean("stop_on_sleep", false).putBoolean("stop_on_shake", true).commit();
        service = ScreenCaptureDevice.record(app);
        // Each of the three stop conditions runs on a fresh service, with the previous option
        // turned off first so only one applies.
        ScreenCaptureDevice.shake(service.get());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    @Test
    public void pauseAndResumeJoinTheSegmentsIntoOneFile() throws Exception {
        ServiceController<MainService> service = ScreenCaptureDevice.record(app);
        control("PAUSE");
        control("RESUME");
        control("STOP");
        service.destroy();
        // Waits in real time for up to 500 rounds of 10 ms, idling the main looper each round, and
        // ends early once STATUS_FINISHED appears.
        for (int i = 0; i < 500 && !statuses().contains("STATUS_FINISHED"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // STOP while recording emits another STATUS_PAUSED before STATUS_FINISHED, after the
        // STARTED, PAUSED, STARTED of the start, pause and resume.
        assertEquals(List.of("STATUS_STARTED", "STATUS_PAUSED", "STATUS_STARTED", "STATUS_PAUSED", "STATUS_FINISHED"), statuses());
        File[] files = recordings();
        assertEquals(1, files.length);
        // Both segments end up in one file, whose first track reports a duration of 2000 in that
        // track's own time units.
        assertEquals(2000, MovieCreator.build(new FileDataSourceImpl(files[0])).getTracks().get(0).getDuration());
    }

    @Test
    public void theCountdownRunsBeforeRecordingStarts() {
        prefs.edit().putBoolean("countdown_check", true).putString("countdown", "3").commit();
        ServiceController<MainService> service = ScreenCaptureDevice.record(app);
        TextView count = ScreenCaptureDevice.window(R.id.countdown_text).findViewById(R.id.countdown_text);
        // The count starts at 3 and drops to 2 after 1 s, with no STATUS_STARTED yet. After 2 more
        // seconds recording has started and the countdown window is gone.
        assertEquals("3", count.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2", count.getText().toString());
        assertFalse(statuses().contains("STATUS_STARTED"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(statuses().contains("STATUS_STARTED"));
        assertNull(ScreenCaptureDevice.window(R.id.countdown_text));
        service.destroy();
    }

    @Test
    public void aFailedStartOpensTheErrorScreenWithItsMessage() {
        // the device's recorder refuses every setting the service falls back to
        ScreenCaptureDevice.Recorder.broken = true;
        // The failed start opens ErrorActivity with the "not working" title and message extras,
        // and the service stops itself.
        ServiceController<MainService> service = ScreenCaptureDevice.record(app);
        Intent error = shadowOf(app).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals(app.getString(R.string.this_app_not_work), error.getStringExtra("TITLE"));
        assertEquals(app.getString(R.string.message_app_not_work), error.getStringExtra(ServiceActions.messageExtra));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
