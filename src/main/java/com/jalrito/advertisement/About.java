package com.jalrito.advertisement;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.BaseActivity;

/**
 * Names the app and its version.
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setupToolbar(getString(R.string.about_title));
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        ((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version, version));
    }
}
