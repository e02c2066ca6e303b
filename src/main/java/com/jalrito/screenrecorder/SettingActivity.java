package com.jalrito.screenrecorder;

import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.jalrito.utilscommon.BaseActivity;

/**
 * Hosts SettingsFragment and answers its theme colour chooser: the picked colour's theme is saved
 * and the task is rebuilt from this screen (INTENT_CLEAR_ACTIVITY), so every screen comes back in
 * that theme. Opened that way, leaving it starts the app's main screen again.
 */
public class SettingActivity extends BaseActivity implements ColorChooserDialog.ColorCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        setupToolbar(getString(R.string.settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.setting_content, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("INTENT_CLEAR_ACTIVITY", false)) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
        }
        super.onBackPressed();
    }

    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {
        themeManager.setThemeIndex(themeManager.indexOfPrimaryColor(selectedColor));
        finish();
        Intent i = new Intent(this, SettingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("INTENT_CLEAR_ACTIVITY", true);
        startActivity(i);
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {
    }
}
