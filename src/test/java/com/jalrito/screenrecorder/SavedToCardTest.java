/*
 * Records into a save folder on a second external card that the app cannot write, and checks where
 * the result ends up. TwoCards makes getExternalFilesDirs return the usual directory plus a copy
 * under the card. The test creates the save folder and plants a dangling tmp.tmp link there, then
 * starts MainService through ScreenCaptureDevice.record and stops it with the STOP control
 * broadcast. It polls for STATUS_FINISHED and checks that the reported file lies in the save
 * folder, holds bytes, and that nothing is left in the card's app Movies directory. The static
 * card field is shared by the test and the shadow, so it must be set before the service asks for
 * directories.
 */
package com.jalrito.screenrecorder;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A save folder on a card the app cannot write: the recording is made elsewhere and copied back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenCaptureDevice.Recorder.class, SavedToCardTest.TwoCards.class})
public class SavedToCardTest {
    // Static because the shadow instance is created by Robolectric and can only reach test state
    // this way; it stays null until the test assigns it.
    private static File card;

    /** A device with a second card: each app folder also has one there. */
    @Implements(className = "android.app.ContextImpl")
    public static class TwoCards extends ShadowContextImpl {
        @Override
        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // A null type gives the bare files directory; DIRECTORY_MOVIES, for example, gives
            // .../files/Movies on the card.
            File onCard = new File(card, "Android/data/com.jalrito.screenrecorder/files" + (type == null ? "" : "/" + type));
            // Created right away so the second entry exists, as a real card directory would.
            onCard.mkdirs();
            // Entry 0 is the normal result and entry 1 is the card directory, which the test reads
            // back at the end.
            return new File[]{super.getExternalFilesDirs(type)[0], onCard};
        }
    }

    @Test
    public void theFinishedBroadcastNamesTheCopyInTheSaveFolder() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // Registers a "card" external directory with Robolectric and keeps its root for the
        // shadow.
        card = ShadowEnvironment.addExternalDir("card");
        File folder = new File(card, "Recordings");
        // mkdirs returns false if the folder already exists, so this also checks that it starts
        // new.
        assertTrue(folder.mkdirs());
        // the write probe fails there, as on a card the app may not write to
        Files.createSymbolicLink(new File(folder, "tmp.tmp").toPath(), new File(card, "none/tmp").toPath());
        new SettingsStore(app).setVideoFolder(folder.getAbsolutePath());

        ServiceController<MainService> service = ScreenCaptureDevice.record(app);
        // Stops the recording through the service's control broadcast rather than the UI.
        app.sendBroadcast(new Intent("main_service_api").putExtra("CONTROL_SERVICE", "STOP"));
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        Intent finished = null;
        // Waits at most 500 rounds of 10 ms, about five seconds; each round drains the main looper
        // and searches the sent broadcasts, and the loop ends at the first STATUS_FINISHED.
        for (int i = 0; i < 500 && finished == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            finished = shadowOf(app).getBroadcastIntents().stream()
                    .filter(b -> "STATUS_FINISHED".equals(b.getStringExtra(ServiceActions.statusExtra))).findFirst().orElse(null);
        }
        assertNotNull(finished);
        File video = new File(finished.getStringExtra("VIDEO_PATH"));
        // The reported path must be in the save folder on the card.
        assertEquals(folder, video.getParentFile());
        // A non-zero length shows the bytes written by the shadow recorder's stop reached this
        // file.
        assertTrue(video.length() > 0);
        File[] made = app.getExternalFilesDirs(android.os.Environment.DIRECTORY_MOVIES)[1].listFiles();
        // Passes when the listing is null or empty, so no recording is left in the card's app
        // Movies directory.
        assertFalse(made != null && made.length > 0);
    }
}
