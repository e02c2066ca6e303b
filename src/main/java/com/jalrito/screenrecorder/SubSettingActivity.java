/*
 * Builds one preference fragment chosen by the INTENT_SETTING extra and hosts it under
 * R.id.setting_content. Changes the fragments report become a single broadcast to the main
 * service. Picks from the colour dialogs are written straight into the SettingsStore created in
 * onCreate.
 */
package com.jalrito.screenrecorder;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.jalrito.screenrecorder.camera.CameraPreferenceFragment;
import com.jalrito.screenrecorder.camera.ControlOptionsFragment;
import com.jalrito.screenrecorder.camera.LogoSettingsFragment;
import com.jalrito.screenrecorder.camera.TextSettingFragment;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.prefs.SettingsStore;

/**
 * Shows the sub-setting screen that the INTENT_SETTING extra names; the fragment titles the action
 * bar. Its fragments report changed settings here, and it answers the text screen's colour
 * choosers (tags text_color and background_color).
 */
public class SubSettingActivity extends BaseActivity implements ColorChooserDialog.ColorCallback {
    private SettingsStore settings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The store is created on every onCreate, recreation included, because onColorSelection
        // writes through it.
        settings = new SettingsStore(this);
        setContentView(R.layout.activity_setting);
        setupToolbar("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // After recreation the fragment manager restores the fragment already shown, so a new one
        // is added only on first creation.
        if (savedInstanceState == null) {
            Fragment fragment;
            // String.valueOf turns a missing extra into the text "null", which matches no case. A
            // missing or unknown value therefore falls to ControlOptionsFragment instead of a
            // switch on null.
            switch (String.valueOf(getIntent().getStringExtra("INTENT_SETTING"))) {
                case "CAMERA_SETTING":
                    fragment = new CameraPreferenceFragment();
                    break;
                case "LOGO_SETTING":
                    fragment = new LogoSettingsFragment();
                    break;
                case "TEXT_SETTING":
                    fragment = new TextSettingFragment();
                    break;
                default:
                    fragment = new ControlOptionsFragment();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.setting_content, fragment).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up closes only this screen and returns to whatever opened it.
        finish();
        return true;
    }

    /**
     * A running MainService redraws its overlays from the stored settings (its preview mode).
     */
    public void onSettingChanged(String key) {
        // The key is not used; every change sends the same broadcast on the "main_service_api"
        // action with mode preview and the start action.
        Intent intent = new Intent("main_service_api");
        intent.putExtra("mode", "preview");
        intent.putExtra(ServiceActions.startOrStopAction, ServiceActions.startAction);
        sendBroadcast(intent);
    }

    public void onLogoImageChanged() {
        // The path key here is only passed along; the broadcast is the same as for any other
        // setting.
        onSettingChanged("logo_image_path");
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
        // Calling equals on the constant means a dialog with a null tag is ignored, and an unknown
        // tag changes nothing.
        if ("text_color".equals(dialog.tag())) {
            settings.setTextColor(selectedColor);
        } else if ("background_color".equals(dialog.tag())) {
            settings.setBackgroundColor(selectedColor);
        }
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {
    }
}
