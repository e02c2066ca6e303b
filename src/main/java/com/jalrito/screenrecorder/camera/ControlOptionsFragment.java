/*
 * Builds the control settings screen from a preference resource and gives each switch a change
 * listener that can veto the new value. Five of the switches form a group: their listeners refuse
 * a change when none of the other four is on, using hasOtherOptionEnabled to read the stored
 * states through SettingsStore. The red dot and magic button switches can be turned on only once
 * overlay permission is held. Without it, checkOverlayPermission opens a dialog that leads to the
 * system screen, and onActivityResult only reports the outcome. While the screen is resumed,
 * updateSummaries keeps the time limit field in step with its switch, both at creation and on each
 * preference change.
 */
package com.jalrito.screenrecorder.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.snackbar.Snackbar;
import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.advertisement.ads.support.Preference.NativeAdPreferenceCompat;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class ControlOptionsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SwitchPreferenceCompat notificationSwitch;
    private SwitchPreferenceCompat redDotSwitch;
    private SwitchPreferenceCompat stopOnSleepSwitch;
    private SwitchPreferenceCompat stopOnShakeSwitch;
    private SwitchPreferenceCompat magicButtonSwitch;
    private SwitchPreferenceCompat timeLimitSwitch;
    private EditTextPreference timeLimitPreference;
    /**
     * The listeners read options through this store. A change listener runs before the new value
     * is saved, so these getters still return the old values at that point.
     */
    private SettingsStore settings;
    private NativeAdPreferenceCompat nativeAdPreference;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * Returns true when any of the five grouped options other than key is on in the stored
     * settings. key itself is skipped because it is the one being changed. Example: with only
     * stop_on_sleep on, turning stop_on_sleep off checks the other four, all false, so the result
     * is false and the switch stays on. Turning control_by_notification off finds stop_on_sleep on
     * and returns true. magic_button is not one of the keys checked.
     */
    private boolean hasOtherOptionEnabled(String key) {
        if (!key.equals("control_by_notification")) {
            if (settings.getControlByNotification()) {
                return true;
            }
        }

        if (!key.equals("red_blinking_dot")) {
            if (settings.getRedBlinkingDot()) {
                return true;
            }
        }

        if (!key.equals("stop_on_sleep")) {
            if (settings.getStopOnSleep()) {
                return true;
            }
        }

        if (!key.equals("stop_on_shake")) {
            if (settings.getStopOnShake()) {
                return true;
            }
        }

        if (!key.equals("time_limit_recording")) {
            if (settings.getTimeLimitRecording()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at once below Build.VERSION_CODES.M or when overlays are already allowed.
     * Otherwise it shows a dialog and returns false, so the caller's switch keeps its old value.
     * The positive button opens the system overlay settings for this package under request code
     * 1234. The result only reports the outcome, so the switch must be toggled again after
     * granting.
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
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource must define every key looked up below. findPreference returns null for a
        // missing key, and the calls on the result would then fail.
        addPreferencesFromResource(R.xml.control_setting_preference_compat);
        settings = new SettingsStore(getActivity());
        nativeAdPreference = findPreference("native_pref_ad1");
        // Stores the ad style name under the ad preference's own key in its SharedPreferences,
        // before any listener is attached.
        nativeAdPreference.getSharedPreferences().edit()
                .putString("native_pref_ad1", NativeAdLoader.AdStyle.BANNER2.name()).apply();
        notificationSwitch = findPreference("control_by_notification");
        notificationSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Runs when turning on as well as off, so the change goes through only when
                // another grouped option is already on.
                if (hasOtherOptionEnabled("control_by_notification")) {
                    return true;
                } else {
                    Toast.makeText(getActivity(), R.string.validation_choose_at_least, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        redDotSwitch = findPreference("red_blinking_dot");
        redDotSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Turning on needs overlay permission only. The group check below applies only
                // when turning off.
                if ((boolean) newValue) {
                    return checkOverlayPermission();
                }
                if (hasOtherOptionEnabled("red_blinking_dot")) {
                    return true;
                } else {
                    Toast.makeText(getActivity(), R.string.validation_choose_at_least, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        stopOnSleepSwitch = findPreference("stop_on_sleep");
        stopOnSleepSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (hasOtherOptionEnabled("stop_on_sleep")) {
                    return true;
                } else {
                    Toast.makeText(getActivity(), R.string.validation_choose_at_least, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        stopOnShakeSwitch = findPreference("stop_on_shake");
        stopOnShakeSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning shake on clears the three drawing and menu bar settings read here and
                // shows a toast. They are cleared before the group check, so they stay cleared
                // even when that check refuses the change.
                if ((boolean) newValue) {
                    if (settings.getToggleDrawMode() || settings.getToggleMenuBar() || settings.getDefaultHiddenMenuBar()) {
                        settings.setToggleDrawMode(false);
                        settings.setToggleMenuBar(false);
                        settings.setDefaultHiddenMenuBar(false);
                        Toast.makeText(getActivity(), R.string.shake_drawing_disabled, Toast.LENGTH_LONG).show();
                    }
                }
                if (hasOtherOptionEnabled("stop_on_shake")) {
                    return true;
                } else {
                    Toast.makeText(getActivity(), R.string.validation_choose_at_least, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        timeLimitSwitch = findPreference("time_limit_recording");
        timeLimitSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (hasOtherOptionEnabled("time_limit_recording")) {
                    return true;
                } else {
                    Toast.makeText(getActivity(), R.string.validation_choose_at_least, Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
        timeLimitPreference = findPreference("time_limit");
        timeLimitPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                DebugLog.verbose("com.jalrito.screenrecorder", "newValue" + newValue);
                // newValue is the entered text. Only an empty entry is refused; any other string
                // is accepted.
                if (newValue.equals("")) {
                    Toast.makeText(getActivity(), R.string.validation_require, Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            }
        });
        magicButtonSwitch = findPreference("magic_button");
        magicButtonSwitch.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the button off is always allowed, since it is outside the group checked
                // by hasOtherOptionEnabled.
                if ((boolean) newValue) {
                    return checkOverlayPermission();
                }
                return true;
            }
        });
        updateSummaries();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The host must be a SubSettingActivity. The title is set through a cast to it, which
        // fails for any other activity.
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        ((SubSettingActivity) getActivity()).getSupportActionBar().setTitle(R.string.control_options_title);

    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.verbose("com.jalrito.screenrecorder", "onResume");
        // Registered here and removed in onPause. Preference changes update the display only
        // between these two calls.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.verbose("com.jalrito.screenrecorder", "onPause");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }


    private void updateSummaries() {
        // The time limit entry is editable only while its switch is checked. Its summary shows the
        // value read from SettingsStore.
        timeLimitPreference.setEnabled(timeLimitSwitch.isChecked());
        timeLimitPreference.setSummary(String.valueOf(settings.getTimeLimit()));
    }

    @Override
    public void onDestroy() {
        // Guards the case where the field was never assigned.
        if (nativeAdPreference != null) {
            nativeAdPreference.releaseAd();
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key triggers a full refresh; key is not inspected.
        updateSummaries();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        DebugLog.verbose(this.toString(), "onActivityResult in Fragment" + requestCode);
        // Only the overlay request from checkOverlayPermission is handled here. The switch that
        // asked for it is not changed.
        if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                //Check if the permission is granted or not.
                if (!Settings.canDrawOverlays(getActivity())) {
                    // Without the grant, an indefinite snackbar repeats the dialog text. Its OK
                    // action has an empty handler, so tapping it only dismisses the snackbar.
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
