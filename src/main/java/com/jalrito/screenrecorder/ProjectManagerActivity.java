/*
 * Launches the system screen-capture consent dialog once and forwards the granted result to
 * MainService. onCreate starts the consent intent, onActivityResult packs the result data and code
 * into a service intent, and the activity then finishes whatever the answer was.
 */
package com.jalrito.screenrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.jalrito.screenrecorder.serviceApi.MainService;

/**
 * Asks the system for screen capture, then starts MainService with the granted result under
 * Intent.EXTRA_INTENT and RESULT_CODE. A refusal only closes this screen.
 */
public class ProjectManagerActivity extends Activity {
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs only on a fresh start, so a recreated activity does not open a second consent
        // dialog over the one still pending.
        if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            Intent service = new Intent(this, MainService.class);
            service.putExtra(Intent.EXTRA_INTENT, data);
            service.putExtra("RESULT_CODE", resultCode);
            startService(service);
        }
        // This runs for every result, including refusals and other request codes, so the screen
        // never stays open.
        finish();
    }
}
