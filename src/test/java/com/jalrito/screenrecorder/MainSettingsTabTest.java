/*
 * Robolectric tests for the recording settings tab of MainActivity. Each test first calls open(),
 * which launches the activity and finds the attached MainSettingFragment, and pref() reads
 * preferences from that fragment. A test changes preferences or clicks them, then idles the main
 * looper so any posted work runs. It then checks the outcome through a new SettingsStore, which
 * reads the same stored values the fragment writes, or through the started intents, dialogs and
 * snackbars.
 */
package com.jalrito.screenrecorder;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.snackbar.Snackbar;
import com.jalrito.screenrecorder.serviceApi.ControlService;
import com.jalrito.screenrecorder.view.FolderChooserDialog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recording settings tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainSettingsTabTest {
    private final Application app = ApplicationProvider.getApplicationContext();
    private MainActivity activity;
    private MainSettingFragment fragment;

    /**
     * The generic return lets a caller assign straight to ListPreference, SwitchPreferenceCompat
     * and so on without a cast. A key bound to a different type fails with ClassCastException at
     * that assignment. A key that findPreference cannot find yields null.
     */
    private <T extends Preference> T pref(String key) {
        return fragment.findPreference(key);
    }

    /**
     * Must run before any pref() call, since it sets the fragment field. The final get() throws
     * NoSuchElementException if no MainSettingFragment is attached to the launched activity.
     */
    private void open() {
        activity = MainActivityTest.launch();
        fragment = (MainSettingFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof MainSettingFragment).findFirst().get();
    }

    @Test
    public void videoSettingsAndTheSoundRule() {
        open();
        SettingsStore settings = new SettingsStore(app);
        ListPreference resolution = pref("video_resolution");
        assertTrue(resolution.getEntries().length > 0);
        // The list offers at least one resolution, and its current value matches what
        // SettingsStore reports.
        assertEquals(resolution.getValue(), settings.getVideoResolution());

        ListPreference frameRate = pref("frame_rate");
        frameRate.setValue("60");
        // Setting "60" is only read back after the looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60, settings.getFrameRate());
        // The title is rebuilt from frame_rate_title with the chosen entry put into it, so it
        // follows the selection.
        assertEquals(app.getString(R.string.frame_rate_title, frameRate.getEntry()), frameRate.getTitle().toString());

        // time lapse while sound is on: held back until the snackbar's OK turns sound off
        ListPreference timeLapse = pref("time_lapse");
        SwitchPreferenceCompat sound = pref("record_sound_check");
        assertTrue(sound.isChecked());
        // A false return means the change is refused, so time lapse stays at 1.0 while sound
        // recording is on.
        assertFalse(timeLapse.callChangeListener("2.0"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1.0, settings.getTimeLapse(), 0);
        // The refusal shows a snackbar. Pressing its action both turns sound off and applies the
        // held 2.0 value.
        Snackbar.SnackbarLayout snackbar = MainActivityTest.shownSnackbar(activity.coordinatorLayout);
        snackbar.findViewById(R.id.snackbar_action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(settings.getRecordSoundCheck());
        assertEquals(2.0, settings.getTimeLapse(), 0);
        // With sound off, the microphone preference is disabled as well.
        assertFalse(pref("microphone").isEnabled());
        // and sound cannot come back while time lapse is on
        assertFalse(sound.callChangeListener(true));

        // the countdown takes 1 to 9 seconds
        EditTextPreference countdown = pref("countdown");
        // The validator rejects "0" as below 1, "12" as above 9, and "abc" as not a number. It
        // accepts "9", the upper bound.
        assertFalse(countdown.callChangeListener("0"));
        assertFalse(countdown.callChangeListener("12"));
        assertFalse(countdown.callChangeListener("abc"));
        assertTrue(countdown.callChangeListener("9"));
    }

    @Test
    public void saveFolderAndSubSettingScreens() {
        open();
        // The click shows FolderChooserDialog as a fragment. Idling lets the fragment transaction
        // commit before the lookup below.
        pref("video_folder").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FolderChooserDialog).findFirst().orElse(null));
        File chosen = new File(Environment.getExternalStorageDirectory(), "Chosen");
        // The test calls the activity's folder callback directly instead of picking a folder
        // inside the dialog. The chosen path must then be both stored and shown as the summary.
        activity.onFolderSelected(chosen);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(chosen.getAbsolutePath(), new SettingsStore(app).getVideoFolder());
        assertEquals(chosen.getAbsolutePath(), pref("video_folder").getSummary().toString());

        // Each row pairs a preference key with the INTENT_SETTING extra its click must put on the
        // SubSettingActivity intent.
        String[][] screens = {{"control_options", "CONTROL_OPTION"}, {"ps_camera", "CAMERA_SETTING"},
                {"ps_logo", "LOGO_SETTING"}, {"ps_text", "TEXT_SETTING"}};
        for (String[] screen : screens) {
            pref(screen[0]).performClick();
            // getNextStartedActivity removes the intent it returns. Each loop round therefore
            // checks only the intent from its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(SubSettingActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(screen[1], intent.getStringExtra("INTENT_SETTING"));
        }
    }

    @Test
    public void theFloatingControlSwitchIsUnlockedByARewardedAd() {
        // The overlay permission is granted before open(), so the activity sees it from launch.
        ShadowSettings.setCanDrawOverlays(true);
        open();
        SwitchPreferenceCompat minimal = pref("minimal_interface");
        // The first attempt is refused. The switch only turns on after the rewarded-ad dialog's
        // positive button is pressed.
        assertFalse(minimal.callChangeListener(true));
        // One second of looper time lets the delayed dialog appear before it is looked up by its
        // text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MainActivityTest.dialog(app.getString(R.string.watching_ad_unlock)).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(minimal.isChecked());
        // Turning the switch on also starts ControlService.
        assertEquals(ControlService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
