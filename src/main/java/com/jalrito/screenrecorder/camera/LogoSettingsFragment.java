/*
 * Builds the logo settings screen: a switch that turns the logo on, an image picker and a size
 * entry, the last two enabled only while the switch is checked. Turning the switch on requires
 * overlay permission through a dialog flow whose result comes back under request code 1234. The
 * picker launches a gallery or document request under code 12002. onActivityResult stores the
 * picked URI in SettingsStore, takes a persistable grant where supported and refreshes the file
 * name. Size editing goes to SizePreferenceClickListener, which uses the package-visible settings,
 * sizes and logoSizePreference fields; while resumed, each preference change refreshes the
 * summaries and is forwarded to SubSettingActivity.
 */
package com.jalrito.screenrecorder.camera;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.advertisement.ads.support.Preference.NativeAdPreferenceCompat;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

public class LogoSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * settings, sizes and logoSizePreference are package-private so SizePreferenceClickListener
     * can read and update them. They are set in onCreatePreferences, before the click listener is
     * attached.
     */
    SettingsStore settings;
    private Preference logoImagePreference;
    private SwitchPreferenceCompat logoCheckSwitch;
    /**
     * The size dialog's seek bar ranges over positions 0 to size() - 1 of this list.
     */
    List<Integer> sizes;
    Preference logoSizePreference;
    private NativeAdPreferenceCompat nativeAdPreference;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.logo_setting_preference_compat);
        settings = new SettingsStore(getActivity());
        nativeAdPreference = findPreference("native_pref_ad1");
        nativeAdPreference.getSharedPreferences().edit()
                .putString("native_pref_ad1", NativeAdLoader.AdStyle.FULL.name()).apply();
        logoCheckSwitch = findPreference("logo_check");
        logoCheckSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only turning the logo on needs overlay permission; turning it off is always
                // accepted.
                if (((boolean) newValue)) {
                    return checkOverlayPermission();
                }
                return true;
            }
        });
        logoImagePreference = findPreference("logo_image_path");
        logoSizePreference = findPreference("logo_size");
        sizes = SizeUtils.getSizes();
        logoSizePreference.setOnPreferenceClickListener(new SizePreferenceClickListener(this));

        logoImagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Up to KITKAT a chooser over ACTION_PICK is used. Later versions use the document
                // picker so that onActivityResult can take a persistable grant. Both use request
                // code 12002.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    LogoSettingsFragment.this.startActivityForResult(Intent.createChooser(intent, "Gallery"), 12002);
                } else {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT, null);
                    intent.setType("image/*");
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    LogoSettingsFragment.this.startActivityForResult(intent, 12002);
                }

                return true;
            }
        });
        updateSummaries();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        ((SubSettingActivity) getActivity()).getSupportActionBar().setTitle(R.string.logo_configuration);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.verbose("com.jalrito.screenrecorder", "onResume");
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.verbose("com.jalrito.screenrecorder", "onPause");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    private void updateSummaries() {
        updateImageName();
        // The stored logo size is a seek bar position. getSizeValue maps it to the size before
        // formatting.
        logoSizePreference.setSummary(getResources().getString(R.string.percent_size, SizeUtils.getSizeValue(sizes, settings.getLogoSize())));

        logoImagePreference.setEnabled(logoCheckSwitch.isChecked());
        logoSizePreference.setEnabled(logoCheckSwitch.isChecked());


    }

    private void updateImageName() {
        String path = settings.getLogoImagePath();
        // The built-in asset path is not a content URI, so it gets a fixed name instead of a
        // query.
        if ("file:///android_asset/logo.png".equals(path)) {
            logoImagePreference.setSummary("default_logo.png");
            return;
        }
        Uri uri = Uri.parse(settings.getLogoImagePath());
        // The six-argument query taking a CancellationSignal exists only from JELLY_BEAN. Below
        // that, the summary is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ContentResolver cr = getActivity().getContentResolver();
            Cursor cursor = null;
            try {
                cursor = cr.query(uri, null, null, null, null, null);
                // Only the first row is read. A null or empty cursor leaves the previous summary
                // in place.
                if (cursor != null && cursor.moveToFirst()) {
                    int indexName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                    String imageName = cursor.getString(indexName);
                    DebugLog.verbose("com.jalrito.screenrecorder", "Display Name: " + imageName);
                    logoImagePreference.setSummary(imageName);
                }
            } catch (Exception e) {
                e.printStackTrace();
                DebugLog.error("com.jalrito.screenrecorder", "ERROR : " + e.getMessage());
            } finally {
                // Closed in finally so the cursor is released even when the query or the read
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        if (nativeAdPreference != null) {
            nativeAdPreference.releaseAd();
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Refreshes the summaries and passes the changed key to the host, which must be a
        // SubSettingActivity.
        updateSummaries();
        ((SubSettingActivity) getActivity()).onSettingChanged(key);
    }

    /**
     * Returns true below Build.VERSION_CODES.M or when overlays are already allowed. Otherwise it
     * shows a dialog whose positive button opens the overlay settings under request code 1234, and
     * returns false so the switch stays off.
     */
    private boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(getActivity())) {
            return true;
        }
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.iconRes(R.mipmap.ic_launcher);
        builder.title(R.string.app_name);
        builder.content(R.string.dialog_content_pop_up_window);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getActivity().getPackageName()));
                startActivityForResult(intent, 1234);

            }

        });
        builder.positiveText(R.string.grant_permission);
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {

            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {

            }
        });
        builder.negativeText(R.string.cancel);
        builder.show();
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        DebugLog.verbose(this.toString(), "onActivityResult in Fragment" + requestCode);

        // Handles the image chosen through the request started by the image preference.
        if (requestCode == 12002) {
            if (resultCode == Activity.RESULT_OK && intent != null) {
                Uri uri = intent.getData();
                DebugLog.verbose(this.toString(), "uri.getPath() : " + uri.toString());
                // Only documents opened with ACTION_OPEN_DOCUMENT can keep a persistable grant
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    // Keeps only the read and write bits of the returned flags, which are the only
                    // ones takePersistableUriPermission accepts. The grant lets the stored URI
                    // stay readable after a restart.
                    final int takeFlags = intent.getFlags()
                            & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    getActivity().getContentResolver()
                            .takePersistableUriPermission(uri, takeFlags);
                }
                // The full URI string is stored, not its path. updateImageName then resolves it
                // through the content resolver, and the host is told the image changed.
                if (uri.getPath() != null) {
                    settings.setLogoImagePath(uri.toString());
                }
                updateImageName();
                ((SubSettingActivity) getActivity()).onLogoImageChanged();
            }
        }
        // Same overlay result handling as for the switch: a snackbar when permission is still
        // missing and a toast when granted. The switch itself is not changed.
        if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(getActivity())) {
                    Snackbar snackbar = Snackbar.make(getView(), R.string.dialog_content_pop_up_window, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();
                } else {
                    Toast.makeText(getActivity(), R.string.alert_window_permission_granted, Toast.LENGTH_SHORT).show();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
