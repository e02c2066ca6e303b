/*
 * Builds the main settings screen of the screen recorder from a preference XML, binds each
 * preference to a field, and keeps their summaries, titles, visibility and enabled state in step
 * with the values read through SettingsStore and the list entry labels. Change listeners apply
 * rules before a value is saved: the countdown must be 1 to 9 seconds, time lapse and sound
 * recording exclude each other, the overlay-based options need the draw-over-apps permission, and
 * the minimal interface is unlocked through a rewarded ad. While the fragment is resumed, it
 * listens to shared preferences and redraws the summaries on every change. Four entries open
 * sub-screens in SubSettingActivity, and the folder entry opens a folder chooser.
 */
package com.jalrito.screenrecorder;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.jalrito.advertisement.ads.support.Preference.NativeAdPreferenceCompat;
import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.screenrecorder.serviceApi.ControlService;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.screenrecorder.view.FolderChooserDialog;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.ThemeManager;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.io.File;
import java.util.List;

public class MainSettingFragment extends PreferenceFragmentCompat implements
    SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Preference handles are looked up by key in onCreatePreferences and used by updateSummaries and
   * the listeners, so updateSummaries must not run before that lookup.
   */
  private ListPreference recordingMode;
  private Preference videoFolder, logoPreference;
  private Preference cameraPreference;
  private Preference controlOptions;
  private Preference textPreference;
  private ListPreference videoResolution;
  private ListPreference videoOrientation;
  private ListPreference frameRate;
  private ListPreference bitRate;
  private ListPreference timeLapse;
  private SwitchPreferenceCompat countdownCheck;
  private EditTextPreference countdown;
  private SwitchPreferenceCompat timeRecording;
  private SwitchPreferenceCompat recordSoundCheck;
  private ListPreference microphone;
  private ListPreference soundQuality;
  private SwitchPreferenceCompat minimalInterface;
  /**
   * Set only when the host activity is a MainActivity; otherwise it stays null.
   */
  private MainActivity mainActivity;
  /**
   * Created in onCreatePreferences before the folder check and the first summary update, both of
   * which read from it.
   */
  private SettingsStore settings;
  private NativeAdPreferenceCompat nativeAdPreference1;
  private NativeAdPreferenceCompat nativeAdPreference2;

  /**
   * helper method to update all summaries
   */
  private void updateSummaries() {

    // Mode 0 shows the advanced label and any other mode shows the standard label; the same mode
    // value hides the time lapse entry when it is 0.
    recordingMode.setSummary(getResources()
        .getString(settings.getRecordingMode() == 0 ? R.string.advanced : R.string.standard));

    videoFolder.setSummary(settings.getVideoFolder());
    timeLapse.setVisible(settings.getRecordingMode() != 0);
    // getEntry returns the label that matches the stored value, or null when that value is not
    // among the entries set in onCreatePreferences.
    videoResolution.setSummary(videoResolution.getEntry());
    videoOrientation.setSummary(videoOrientation.getEntry());
    frameRate.setTitle(getString(R.string.frame_rate_title, frameRate.getEntry()));
    bitRate.setTitle(getString(R.string.bit_rate_title, bitRate.getEntry()));
    timeLapse.setSummary(timeLapse.getEntry());
    // A stored countdown of 5 shows as "5s".
    countdown.setSummary(settings.getCountdown() + "s");
    // Dependent options follow their switches: the countdown follows countdownCheck, and the
    // microphone and sound quality follow recordSoundCheck.
    countdown.setEnabled(countdownCheck.isChecked());
    microphone.setEnabled(recordSoundCheck.isChecked());
    microphone.setTitle(getString(R.string.microphone_title, microphone.getEntry()));
    soundQuality.setEnabled(recordSoundCheck.isChecked());
  }

  /**
   * Returns true when overlays can already be drawn, or when the API level is below M, where no
   * runtime check is made. Otherwise it shows a dialog that leads to the system overlay settings
   * and returns false, so a calling change listener rejects the new value; the user has to flip
   * the switch again after granting.
   */
  private boolean requestOverlayPermission() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      //handle drawOverlay permission
      if (!Settings.canDrawOverlays(getActivity())) {
        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
        dialogBuilder.iconRes(R.mipmap.ic_launcher);
        dialogBuilder.title(R.string.app_name);
        dialogBuilder.content(R.string.dialog_content_pop_up_window);
        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {

          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + MainSettingFragment.this.getActivity().getPackageName()));
            // The 1234 request code is matched in onActivityResult to report the result.
            MainSettingFragment.this.startActivityForResult(intent, 1234);

          }
        });
        dialogBuilder.positiveText(R.string.grant_permission);
        // The negative callback does nothing, so the rejected switch keeps its old value.
        dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
          @Override
          public void onClick(MaterialDialog dialog, DialogAction which) {
          }
        });
        dialogBuilder.negativeText(R.string.cancel);
        dialogBuilder.show();
        return false;
      }
    }

    return true;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onDestroy() {
    // release the native ad preferences
    if (nativeAdPreference1 != null) {
      // Null-checked because both fields are assigned only in onCreatePreferences.
      nativeAdPreference1.releaseAd();
    }

    if (nativeAdPreference2 != null) {
      nativeAdPreference2.releaseAd();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    DebugLog.verbose(getClass().getSimpleName(), "onPause");
    // Pairs with the registration in onResume, so summaries update only between the two calls.
    getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request code 2 is handled as the camera permission request; an empty result array counts as
    // denied.
    if (requestCode == 2) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        Toast.makeText(getActivity(), R.string.camera_permission_granted, Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(getActivity(), R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  @Override
  public void onResume() {
    DebugLog.verbose(getClass().getSimpleName(), "onResume");
    // While registered, every write to these shared preferences, including values saved by this
    // screen's listeners, calls onSharedPreferenceChanged.
    getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
    super.onResume();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    setHasOptionsMenu(true);
    // get instance from ThemeManager
    ThemeManager.getInstance(getActivity());

    // Must run before the findPreference calls below, which look up keys defined in this XML.
    addPreferencesFromResource(R.xml.main_setting_preference_compat);
    settings = new SettingsStore(getActivity());

    if (getActivity() instanceof MainActivity) {
      mainActivity = (MainActivity) getActivity();

      if (getActivity() instanceof MainActivity) {
        mainActivity = (MainActivity) getActivity();
        // The title is set only when the activity has a support action bar.
        if (mainActivity.getSupportActionBar() != null) {
          mainActivity.getSupportActionBar().setTitle(
              getString(R.string.app_name));
        }
      }

    }

    nativeAdPreference1 = (NativeAdPreferenceCompat) findPreference("native_pref_ad1");
    // Stores the BANNER style under the preference's own key on every onCreatePreferences call,
    // replacing any earlier value.
    nativeAdPreference1.getSharedPreferences().edit()
        .putString("native_pref_ad1", NativeAdLoader.AdStyle.BANNER.name()).apply();

    nativeAdPreference2 = (NativeAdPreferenceCompat) findPreference("native_pref_ad2");
    nativeAdPreference2.getSharedPreferences().edit()
        .putString("native_pref_ad2", NativeAdLoader.AdStyle.BANNER.name()).apply();

    // This listener accepts every value; the summary is refreshed through
    // onSharedPreferenceChanged.
    recordingMode = (ListPreference) findPreference("recording_mode");
    recordingMode.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
      }
    });

    videoFolder = findPreference("video_folder");
    // Creates the stored folder, including missing parents, when it does not exist yet; a failure
    // is only logged and the screen still loads.
    File file = new File(settings.getVideoFolder());
    if (!file.exists()) {
      if (!file.mkdirs()) {
        DebugLog.error("com.jalrito.screenrecorder", "failed to create directory");
      }
    }

    videoFolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {

        // The chooser starts at the stored folder and skips hidden entries; both casts require the
        // host to be a MainActivity, which supplies storageHelper.
        FolderChooserDialog.FolderPickerDialogBuilder builder = new FolderChooserDialog.FolderPickerDialogBuilder(
            ((MainActivity) MainSettingFragment.this.getActivity()),
            ((MainActivity) MainSettingFragment.this.getActivity()).storageHelper);
        builder.setSkipHidden(Boolean.TRUE);
        builder.setPositiveButtonText(R.string.choose);
        builder.setNegativeButtonText(android.R.string.cancel);
        builder.setInitialPath(settings.getVideoFolder());
        builder.show();

        // Returning false leaves the click unhandled, so the default click processing still runs.
        return false;
      }
    });

    // get instance of preference controlOptions in the main preferences for editing
    controlOptions = findPreference("control_options");
    // Each of the four sub-screen entries starts SubSettingActivity with an INTENT_SETTING extra
    // that names the screen: CONTROL_OPTION, CAMERA_SETTING, LOGO_SETTING or TEXT_SETTING.
    controlOptions.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        //start control option preferences screen
        Intent intent = new Intent(MainSettingFragment.this.getActivity(), SubSettingActivity.class);
        intent.putExtra("INTENT_SETTING", "CONTROL_OPTION");
        startActivity(intent);
        return false;
      }
    });

    // get instance of preference camera in the main preferences for editing
    cameraPreference = findPreference("ps_camera");
    cameraPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        //start camera preferences screen
        Intent intent = new Intent(MainSettingFragment.this.getActivity(), SubSettingActivity.class);
        intent.putExtra("INTENT_SETTING", "CAMERA_SETTING");
        startActivity(intent);
        return false;
      }
    });

    //get instance of preference logo in the main preferences for editing
    logoPreference = findPreference("ps_logo");
    logoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {
        //start logo preferences screen
        Intent intent = new Intent(MainSettingFragment.this.getActivity(), SubSettingActivity.class);
        intent.putExtra("INTENT_SETTING", "LOGO_SETTING");
        startActivity(intent);
        return false;
      }
    });

    //get instance of preference text overlay in the main preferences for editing
    textPreference = findPreference("ps_text");
    textPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

      @Override
      public boolean onPreferenceClick(Preference preference) {

        //start text overlay preferences screen
        Intent intent = new Intent(MainSettingFragment.this.getActivity(), SubSettingActivity.class);
        intent.putExtra("INTENT_SETTING", "TEXT_SETTING");
        startActivity(intent);
        return false;
      }
    });

    videoResolution = (ListPreference) findPreference("video_resolution");
    videoOrientation = (ListPreference) findPreference("video_orientation");
    frameRate = (ListPreference) findPreference("frame_rate");
    bitRate = (ListPreference) findPreference("bit_rate");

    timeLapse = (ListPreference) findPreference("time_lapse");
    // Any value other than "1.0" is treated here as an active time lapse.
    timeLapse.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {

        // time lapse and sound recording exclude each other: ask before turning sound off
        if (recordSoundCheck.isChecked() && !newValue.equals("1.0")) {
          FragmentActivity activity = MainSettingFragment.this.getActivity();
          if (activity instanceof MainActivity) {
            // The change is rejected for now and applied only when the user taps OK, which
            // unchecks sound and then sets the value directly; setValue and setChecked do not call
            // change listeners, so this does not loop back here. If the host is not a
            // MainActivity, the value is accepted with sound still on.
            Snackbar snackbar = Snackbar
                .make(((MainActivity) activity).coordinatorLayout, R.string.message_timelapse,
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                recordSoundCheck.setChecked(false);
                timeLapse.setValue((String) newValue);
              }
            });
            snackbar.show();
            return false;
          }
        }
        return true;
      }
    });

    // initialize android display metrics for video resolution preference
    DisplayMetrics displayMetrics = new DisplayMetrics();
    // The metrics follow the current rotation, so width and height swap between portrait and
    // landscape.
    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

    // get supported video resolutions
    int displayHeight = displayMetrics.heightPixels;
    int displayWidth = displayMetrics.widthPixels;
    List<String> supportedResolutions = MediaUtils.getSupportedResolutions(displayWidth, displayHeight);
    CharSequence[] videoResolutions = supportedResolutions.toArray(new String[0]);
    // Entries and entry values are the same strings, so the stored value is the resolution text
    // itself.
    videoResolution.setEntries(videoResolutions);
    videoResolution.setEntryValues(videoResolutions);
    DebugLog.verbose("MainSettingFragment", "videoResolution" + videoResolution.getValue());

    // without a chosen resolution, default to the last one with a height of 720
    if (videoResolution.getValue() == null || "0".equals(videoResolution.getValue())) {
      String my720P = null;
      for (String resolution : supportedResolutions) {
        if (resolution.equals("")) {
          continue;
        }
        // A null value or "0" counts as unset. Each resolution is split at "x" and its second part
        // is compared, so "1280x720" yields 720 and matches; empty entries are skipped, and the
        // loop keeps the last match.
        if (Integer.parseInt(resolution.split("x")[1]) == 720) {
          my720P = resolution;
        }
      }
      // If no entry has a height of 720, the stored value is left as it was.
      if (my720P != null) {
        videoResolution.setValue(my720P);
      }
    }
    countdownCheck = (SwitchPreferenceCompat) findPreference("countdown_check");
    // Turning the countdown on needs the overlay permission; without it the switch stays off.
    // Turning it off is always accepted.
    countdownCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {

        if (((Boolean) newValue).booleanValue()) {
          return requestOverlayPermission();
        } else return true;
      }
    });

    countdown = (EditTextPreference) findPreference("countdown");
    countdown.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {

        // accept only a countdown between 1 and 9 seconds
        if (MainSettingFragment.this.getActivity() instanceof MainActivity) {
          // These checks run only when the host is a MainActivity. An empty string, a non-number
          // such as "abc", and values outside 1 to 9 such as "0" or "10" are rejected with a toast
          // and the old value is kept; "5" is accepted.
          if (newValue.equals("")) {
            Toast.makeText(MainSettingFragment.this.getActivity(),
                R.string.validation_countdown, Toast.LENGTH_LONG)
                .show();
            return false;
          } else {
            try {
              int i = Integer.valueOf((String) newValue).intValue();

              if (1 > i || i > 9) {
                Toast.makeText(MainSettingFragment.this.getActivity(),
                    R.string.validation_countdown, Toast.LENGTH_LONG)
                    .show();
                return false;
              }
            } catch (Exception e) {
              Toast.makeText(MainSettingFragment.this.getActivity(), R.string.validation_countdown,
                  Toast.LENGTH_LONG).show();
              return false;
            }
          }
        }
        return true;
      }
    });

    timeRecording = (SwitchPreferenceCompat) findPreference("time_recording");
    // Same rule as the countdown switch: enabling it needs the overlay permission, and disabling
    // it is always accepted.
    timeRecording.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (((Boolean) newValue).booleanValue()) {
          return requestOverlayPermission();
        } else {
          return true;
        }
      }
    });

    recordSoundCheck = (SwitchPreferenceCompat) findPreference("record_sound_check");
    recordSoundCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // sound can not be recorded while time lapse is active
        if (((Boolean) newValue).booleanValue() && !timeLapse.getValue().equals("1.0")) {
          FragmentActivity activity = MainSettingFragment.this.getActivity();
          if (activity instanceof MainActivity) {
            // Unlike the time-lapse case, no action is offered, so the switch stays off until time
            // lapse is set back to "1.0". timeLapse.getValue() is called directly, so time_lapse
            // must already hold a value here.
            Snackbar
                .make(((MainActivity) activity).coordinatorLayout, R.string.message_sound,
                    Snackbar.LENGTH_LONG).show();
            return false;
          }
        }
        return true;
      }
    });

    microphone = (ListPreference) findPreference("microphone");

    soundQuality = (ListPreference) findPreference("sound_quality");
    minimalInterface = (SwitchPreferenceCompat) findPreference("minimal_interface");
    minimalInterface.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      // Runs when the rewarded ad grants its reward. It turns the switch on, which does not call
      // this listener again, and then asks for the overlay permission; the switch stays on even if
      // that request returns false.
      private void onRewardEarned(String action, int requestCode) {
        minimalInterface.setChecked(true);
        requestOverlayPermission();
      }
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {

        // turning it on is unlocked by watching an ad; the switch is set once the reward arrives
        if ((Boolean) newValue) {
          // Without a rewarded-ad controller, the switch cannot be turned on.
          if (mainActivity.rewardedAdController != null) {
            DebugLog.verbose(getClass().getSimpleName(), "vaoday");
            mainActivity.rewardedAdController.setRewardListener((action, requestCode) -> onRewardEarned(action, requestCode));

            // When the ad is shown, the change is rejected and the reward callback sets the
            // switch. When requestUnlockWithKey returns false, the change is accepted at once.
            return !mainActivity.rewardedAdController.requestUnlockWithKey("minimal_interface_reward",
                getString(R.string.watching_ad_unlock));
          } else {
            return false;
          }
        } else {
          return true;
        }
      }
    });

    // update summaries (current values)
    updateSummaries();
  }

  /*
   * Logs the orientation after a configuration change
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    super.onConfigurationChanged(newConfig);

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      DebugLog.verbose("com.jalrito.screenrecorder", "LANDSCAPE SettingFragment");
    } else {
      DebugLog.verbose("com.jalrito.screenrecorder", "PORTRAIT SettingFragment");
    }
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
    try {
      // The summary refresh is posted to the UI thread. When the fragment is detached, getActivity
      // returns null, and the resulting exception is caught and logged by the outer handler.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          try {
            MainSettingFragment.this.updateSummaries();
          } catch (Exception e) {
            MainApplication.logException(e);
          }
        }
      });
    } catch (Exception e) {
      MainApplication.logException(e);
    }

    DebugLog.verbose("com.jalrito.screenrecorder", "key" + key);
    // Any change of minimal_interface, to on or off, starts ControlService.
    if ("minimal_interface".equals(key)) {
      getActivity().startService(new Intent(getActivity(), ControlService.class));
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    DebugLog.verbose(toString(), "onActivityResult in Fragment" + requestCode);
    // The grant is read from canDrawOverlays, not from resultCode. Either way, the switch whose
    // change was rejected in requestOverlayPermission stays off until the user enables it again.
    if (requestCode == 1234) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        //handle the overlay permission result
        if (!Settings.canDrawOverlays(getActivity())) {
          Snackbar snackbar = Snackbar
              .make(getView(), R.string.dialog_content_pop_up_window, Snackbar.LENGTH_INDEFINITE);
          // The OK action has an empty handler; tapping it only dismisses the indefinite snackbar.
          snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
          });
          snackbar.show();
        } else {
          Toast.makeText(getActivity(), R.string.alert_window_permission_granted, Toast.LENGTH_SHORT).show();
        }
      }

    }

    // Request codes other than 1234 are passed only to the superclass.
    super.onActivityResult(requestCode, resultCode, data);
  }
}
