package com.jalrito.advertisement;

import android.os.Bundle;

import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.BaseActivity;

/**
 * Tells how to record, stop and find the recordings.
 */
public class Help extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        setupToolbar(getString(R.string.help_title));
    }
}
