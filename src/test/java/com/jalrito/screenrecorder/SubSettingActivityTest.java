/*
 * Covers the overlay sub-settings in SubSettingActivity, opening each screen through its
 * INTENT_SETTING extra. open sets the shared activity and fragment fields, which pref, click,
 * slide, type and pickColour use, so every test calls open before them. Each helper clicks a
 * preference, answers the dialog that opened and drains the main looper. Tests first set up the
 * device state, such as camera permission, overlay permission, a fake front camera or stored
 * values, and then check SettingsStore, preference summaries, toasts and started intents.
 */
package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Size;
import android.widget.EditText;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.screenrecorder.tool.FontScanner;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overlay sub-settings: each screen opened by its INTENT_SETTING extra, driven by clicks and
 * dialog answers, with the values checked where the recording service reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class SubSettingActivityTest {
    /**
     * Application context shared by the store, the intents and the shadows.
     */
    private final Application app = ApplicationProvider.getApplicationContext();
    /**
     * Reads the same values the service reads, so each assertion checks what recording would use.
     */
    private final SettingsStore settings = new SettingsStore(app);
    /**
     * Set by open; the helpers below need it.
     */
    private SubSettingActivity activity;
    /**
     * The screen's support PreferenceFragmentCompat, found at R.id.setting_content after open.
     */
    private PreferenceFragmentCompat fragment;

    private void open(String screen) {
        // The screen name travels in the INTENT_SETTING extra, for example "CAMERA_SETTING" or
        // "CONTROL_OPTION".
        Intent intent = new Intent(app, SubSettingActivity.class).putExtra("INTENT_SETTING", screen);
        activity = Robolectric.buildActivity(SubSettingActivity.class, intent).setup().get();
        // Drains the posted work before the fragment is looked up.
        idle();
        fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.setting_content);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private <T extends Preference> T pref(String key) {
        // The result type is inferred at the call site, so a preference of another type fails
        // there with ClassCastException.
        return fragment.findPreference(key);
    }

    private void click(String key) {
        // Clicking through the preference runs its click and change handling, as a tap would.
        pref(key).performClick();
        idle();
    }

    /** Answers the slider dialog that the click opened: drags to position (if not null), then OK. */
    private void slide(String key, Integer position) {
        click(key);
        // Assumes the click opened a MaterialDialog with the slider layout.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        SeekBar bar = dialog.getCustomView().findViewById(R.id.slider_preference_seekbar);
        if (position != null) {
            bar.setProgress(position);
            // setProgress alone is not treated as a user change, so the listener is called by hand
            // with fromUser true; a null position skips both steps.
            shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, bar.getProgress(), true);
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Types text into the EditTextPreference dialog the click opened, then OK. */
    private void type(String key, String text) {
        click(key);
        // The androidx EditTextPreference dialog is a fragment in the parent fragment manager,
        // under the library's fixed tag.
        DialogFragment edit = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        AlertDialog dialog = (AlertDialog) edit.getDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        // OK goes through the preference's change check, so rejected text leaves the stored value
        // alone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Answers the colour chooser the click opened (in its custom view: the stored colour is no preset) with a hex colour. */
    private void pickColour(String key, String hex) {
        click(key);
        // The chooser is a support fragment under its own tag; this assumes it opened on its
        // custom hex view.
        ColorChooserDialog chooser = (ColorChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("[MD_COLOR_CHOOSER]");
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        ((EditText) dialog.findViewById(R.id.md_hexInput)).setText(hex);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private void allowOverlays(boolean allowed) {
        // Sets Robolectric's overlay permission answer, which later checks in the same test also
        // see.
        ShadowSettings.setCanDrawOverlays(allowed);
    }

    @Test
    public void cameraOverlaySettingsReachTheStore() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        allowOverlays(true);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        // A front-facing camera, so the list summary reads as the front camera.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // The sizes give two aspect ratios: 1920x1080 is 16:9, while 640x480 and 320x240 are both
        // 4:3, hence two ratio entries.
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.PRIVATE, new Size(1920, 1080))
                .addOutputSize(ImageFormat.PRIVATE, new Size(640, 480))
                .addOutputSize(ImageFormat.PRIVATE, new Size(320, 240)).build());
        // Registered under id "7", the only id the camera list may offer.
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("7", front);
        // Stored before the screen opens, so the sliders start from 3 and 1.
        settings.setCameraSize(3);
        settings.setCameraTransparency(1);
        open("CAMERA_SETTING");

        // With both permissions present, the switch turns on at once.
        click("camera_check");
        assertTrue(settings.getCameraCheck());
        ListPreference camera = pref("camera");
        assertEquals(Arrays.asList("7"), Arrays.asList(camera.getEntryValues()));
        assertEquals(app.getString(R.string.front), camera.getSummary());
        ListPreference ratio = pref("camera_ratio");
        assertEquals(2, ratio.getEntryValues().length);
        // With no ratio chosen, 4x3 is stored; the camera defaults to the only id.
        assertEquals("4x3", settings.getCameraRatio());
        assertEquals("7", settings.getCamera());

        // OK without dragging keeps the stored value.
        slide("camera_size", null);
        slide("camera_transparency", null);
        assertEquals(3, settings.getCameraSize());
        assertEquals(1, settings.getCameraTransparency());
        // Dragging to 2 and pressing OK stores 2.
        slide("camera_size", 2);
        assertEquals(2, settings.getCameraSize());
        slide("camera_transparency", 4);
        assertEquals(4, settings.getCameraTransparency());
        // The summary formats the entry at position 4 of transparencies() with percent_size.
        assertEquals(app.getString(R.string.percent_size, SizeUtils.transparencies().get(4)), pref("camera_transparency").getSummary());
    }

    @Test
    public void cameraSwitchWaitsForCameraAndOverlayPermissions() {
        allowOverlays(true);
        open("CAMERA_SETTING");
        click("camera_check");
        // Without CAMERA permission the switch stays off and only CAMERA is requested.
        assertFalse(settings.getCameraCheck());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        allowOverlays(false);
        click("camera_check");
        // With the camera granted but no overlay permission, it stays off and a dialog asks
        // instead.
        assertFalse(settings.getCameraCheck());
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // POSITIVE on that dialog opens the system overlay-permission screen for a result.
        assertEquals(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Without any camera the switch goes back off.
        allowOverlays(true);
        click("camera_check");
        // No camera is registered in this test; the preference's own checked state must be off,
        // not only the stored flag.
        assertFalse(((TwoStatePreference) pref("camera_check")).isChecked());
        assertEquals(app.getString(R.string.not_support_camera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logoImageAndSize() throws Exception {
        allowOverlays(true);
        // Stored first, so the slider opens at 3.
        settings.setLogoSize(3);
        open("LOGO_SETTING");
        // the bundled default logo, shipped as an asset, goes by a fixed name
        assertEquals("default_logo.png", pref("logo_image_path").getSummary());
        // The logo.png asset must decode as an image.
        assertNotNull(BitmapFactory.decodeStream(app.getAssets().open("logo.png")));
        click("logo_check");
        assertTrue(settings.getLogoCheck());

        click("logo_image_path");
        // Picking a logo starts the document picker for a result.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Uri image = Uri.parse("content://com.example.documents/document/logo.png");
        // The reply carries the image URI and a read grant, as a document provider would return
        // it.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(image).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        idle();
        // The URI string itself is stored as the logo path.
        assertEquals(image.toString(), settings.getLogoImagePath());
        // A running recording service is asked to redraw its overlays (preview mode).
        Intent preview = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        // The latest broadcast goes to main_service_api with mode "preview".
        assertEquals("main_service_api", preview.getAction());
        assertEquals("preview", preview.getStringExtra("mode"));

        slide("logo_size", null);
        assertEquals(3, settings.getLogoSize());
        // Dragging to 5 stores 5.
        slide("logo_size", 5);
        assertEquals(5, settings.getLogoSize());
    }

    @Test
    public void textOverlayTextSizeColoursAndFont() {
        allowOverlays(true);
        open("TEXT_SETTING");
        click("text_check");
        assertTrue(settings.getTextCheck());
        type("text", "Hello overlay");
        assertEquals("Hello overlay", settings.getText());
        slide("text_size2", 4);
        assertEquals(4, settings.getTextSize2());
        // The slider reaches the largest size.
        slide("text_size2", SizeUtils.textSizes().size() - 1);
        // The last position of textSizes() shows "48" as the summary.
        assertEquals("48", pref("text_size2").getSummary());

        pickColour("text_color", "FF112233");
        // Hex FF112233 is stored as the int 0xFF112233, alpha included.
        assertEquals(0xFF112233, settings.getTextColor());
        // The summary shows the colour as # followed by eight upper-case hex digits.
        assertEquals("#FF112233", pref("text_color").getSummary());
        pickColour("background_color", "80445566");
        // A half-alpha 0x80 is kept, not forced opaque.
        assertEquals(0x80445566, settings.getBackgroundColor());

        // The font list holds the machine's fonts; OK stores the one the list has selected.
        settings.setFont("/fonts/Stored.ttf");
        click("font");
        MaterialDialog fonts = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The list shows one row per font FontScanner finds on the machine.
        assertEquals(FontScanner.listFonts().size(), fonts.getRecyclerView().getAdapter().getItemCount());
        fonts.getActionButton(DialogAction.POSITIVE).performClick();
        // After OK without a new pick, the stored path is still the one set before the click.
        assertEquals("/fonts/Stored.ttf", settings.getFont());
    }

    @Test
    public void controlOptionsKeepOneOfFiveOn() {
        open("CONTROL_OPTION");
        assertTrue(settings.getControlByNotification());
        // With only this option on, turning it off is refused with a toast and it stays on.
        click("control_by_notification");
        assertTrue(settings.getControlByNotification());
        assertEquals(app.getString(R.string.validation_choose_at_least), ShadowToast.getTextOfLatestToast());

        // The magic button is not one of the five.
        allowOverlays(true);
        click("magic_button");
        // Turning on the magic button does not let the notification option go off, as the next
        // check shows.
        assertTrue(settings.getMagicButton());
        click("control_by_notification");
        assertTrue(settings.getControlByNotification());

        click("stop_on_sleep");
        // Once stop_on_sleep is on, the notification option may go off.
        click("control_by_notification");
        assertTrue(settings.getStopOnSleep());
        assertFalse(settings.getControlByNotification());
        click("stop_on_sleep");
        // stop_on_sleep is then the last one on, so turning it off is refused.
        assertTrue(settings.getStopOnSleep());

        // The red dot needs the overlay permission to come on.
        allowOverlays(false);
        click("red_blinking_dot");
        // Without overlay permission the red dot stays off and a dialog explains why.
        assertFalse(settings.getRedBlinkingDot());
        assertEquals(app.getString(R.string.dialog_content_pop_up_window),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    @Test
    public void controlOptionsTimeLimitAndShake() {
        open("CONTROL_OPTION");
        click("time_limit_recording");
        assertTrue(settings.getTimeLimitRecording());
        // Turning on the time limit enables the time_limit field.
        assertTrue(pref("time_limit").isEnabled());
        type("time_limit", "90");
        // The text "90" is stored as the number 90.
        assertEquals(90, settings.getTimeLimit());
        type("time_limit", "");
        assertEquals(90, settings.getTimeLimit());
        // Empty text is rejected with a toast, and 90 stays.
        assertEquals(app.getString(R.string.validation_require), ShadowToast.getTextOfLatestToast());

        settings.setToggleDrawMode(true);
        click("stop_on_shake");
        assertTrue(settings.getStopOnShake());
        // Turning on shake-to-stop switches draw-mode toggling off, even though it was on.
        assertFalse(settings.getToggleDrawMode());
    }
}
