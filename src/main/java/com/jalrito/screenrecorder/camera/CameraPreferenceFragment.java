/*
 * Builds the settings screen for the camera overlay. onCreatePreferences loads the preference XML
 * and wires the switch, size and transparency controls. It then fills the camera and aspect-ratio
 * lists through updateCameraOptions, and the summaries and enabled states through updateSummaries.
 * Turning the switch on requires the camera permission and, on API 23 and up, the draw-over-apps
 * permission, whose settings screen comes back through onActivityResult with request code 1234.
 * While the fragment is resumed it listens to its shared preferences: every change refreshes the
 * summaries, a change of switch or camera rebuilds the lists, and each key is passed on to the
 * hosting SubSettingActivity.
 */
package com.jalrito.screenrecorder.camera;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Size;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.jalrito.advertisement.ads.support.Preference.NativeAdPreferenceCompat;
import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.screenrecorder.serviceApi.CameraController;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class CameraPreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * cameraPref keeps a camera ID as its value and a facing label as its entry, while ratioPref
     * uses the same width-x-height string, such as 4x3, as both entry and value.
     */
    private ListPreference cameraPref, ratioPref;
    private SwitchPreferenceCompat cameraCheckPref;
    private PreferenceScreen cameraScreen;
    private NativeAdPreferenceCompat nativeAdPref;

    /**
     * These package-private fields are read and written directly by the size and transparency
     * listener classes in this package. settings stores each choice as an index into sizeValues or
     * transparencyValues, not as a percentage.
     */
    SettingsStore settings;
    Preference transparencyPref, sizePref;

    List<Integer> transparencyValues, sizeValues;

    /**
     * Does nothing while the switch is off. Otherwise it rebuilds the camera list from the Camera2
     * service and picks a default camera if none is stored. It then rebuilds the aspect-ratio list
     * for the chosen camera and sets both icons from that camera's lens facing. A
     * CameraAccessException is only printed, while any other exception shows the not-supported
     * toast and turns the switch off.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void updateCameraOptions() {
        if (cameraCheckPref.isChecked()) {
            DebugLog.verbose("com.jalrito.screenrecorder", "camera value" + cameraPref.getValue());
            CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
            try {
                List<String> entries = new ArrayList<>();
                List<String> vals = new ArrayList<>();
                String frontCam = null, backCam = null, externalCam = null;
                //noinspection ConstantConditions
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    // The facing value is unboxed to int, so a camera that reports no facing
                    // throws here, and the generic catch below handles it.
                    int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                    switch (facing) {
                        case CameraCharacteristics.LENS_FACING_FRONT:
                            String front = getString(R.string.front);
                            entries.add(front);
                            vals.add(cameraId);
                            frontCam = cameraId;
                            break;
                        case CameraCharacteristics.LENS_FACING_BACK:
                            String back = getString(R.string.back);
                            entries.add(back);
                            vals.add(cameraId);
                            backCam = cameraId;
                            break;
                        case CameraCharacteristics.LENS_FACING_EXTERNAL:
                            String external = getString(R.string.external);
                            entries.add(external);
                            vals.add(cameraId);
                            externalCam = cameraId;
                            break;
                    }
                }
                cameraPref.setEntries(entries.toArray(new String[]{}));
                cameraPref.setEntryValues(vals.toArray(new String[]{}));

                // A stored camera value is always kept. Only when nothing is stored does the
                // default go to front, then back, then external. Example: IDs 0 (back) and 1
                // (front) with nothing stored give 1.
                if (frontCam != null) {
                    if (cameraPref.getValue() == null)
                        cameraPref.setValue(frontCam);
                } else if (backCam != null) {
                    if (cameraPref.getValue() == null)
                        cameraPref.setValue(backCam);
                } else if (externalCam != null) {
                    if (cameraPref.getValue() == null)
                        cameraPref.setValue(externalCam);
                }

                // The ratios come from the chosen camera's SurfaceTexture output sizes. Any size
                // whose shorter side is 240 or less is skipped.
                if (cameraPref.getValue() != null) {
                    CameraCharacteristics chars = manager.getCameraCharacteristics(cameraPref.getValue());
                    StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map != null) {
                        List<Size> outputSizes = Arrays.asList(map.getOutputSizes(SurfaceTexture.class));
                        // Size compares by width and height, so the HashSet keeps one entry when
                        // several resolutions reduce to the same size. The later list follows the
                        // set's iteration order, not the sorted order.
                        Collection<Size> aspectRatios = new HashSet<>();
                        // The list is sorted with CameraController.SizeComparator and then
                        // reversed, so firstAspectRatio comes from the first qualifying size in
                        // that reversed order.
                        Collections.sort(outputSizes, new CameraController.SizeComparator());
                        Collections.reverse(outputSizes);
                        String bestAspectRatio = null;
                        String firstAspectRatio = null;
                        for (Size outputSize : outputSizes) {
                            if (Math.min(outputSize.getWidth(), outputSize.getHeight()) > 240) {
                                // The 4 and 3 check and the entry strings both use the reduced
                                // size, not the raw resolution.
                                Size size = MediaUtils.reduceSize(outputSize);
                                aspectRatios.add(size);
                                if (firstAspectRatio == null) {
                                    firstAspectRatio = size.getWidth() + "x" + size.getHeight();
                                }
                                // 4x3 is preferred as the default ratio
                                if (size.getWidth() == 4 && size.getHeight() == 3) {
                                    bestAspectRatio = size.getWidth() + "x" + size.getHeight();
                                }
                            }
                        }
                        List<Size> aspectRatioList = new ArrayList<>();
                        List<String> aspectStrings = new ArrayList<>();
                        aspectRatioList.addAll(aspectRatios);
                        for (Size ratio : aspectRatioList) {
                            aspectStrings.add(ratio.getWidth() + "x" + ratio.getHeight());
                        }
                        ratioPref.setEntries(aspectStrings.toArray(new String[]{}));
                        ratioPref.setEntryValues(aspectStrings.toArray(new String[]{}));
                        // 4x3, when present, wins over the first ratio found. It becomes the
                        // preference's default, but, as with the camera, it replaces the value
                        // only when none is stored.
                        if (bestAspectRatio != null) {
                            ratioPref.setDefaultValue(bestAspectRatio);
                            if (ratioPref.getValue() == null)
                                ratioPref.setValue(bestAspectRatio);
                        } else if (firstAspectRatio != null) {
                            ratioPref.setDefaultValue(firstAspectRatio);
                            if (ratioPref.getValue() == null)
                                ratioPref.setValue(firstAspectRatio);
                        }
                    }
                }
                // This runs even when the stream map was null, so the screen icon and the camera
                // icon always follow the chosen camera's facing.
                Integer facing = manager.getCameraCharacteristics(cameraPref.getValue()).get(CameraCharacteristics.LENS_FACING);
                cameraScreen.setIcon(cameraIconRes(facing));
                cameraPref.setIcon(cameraIconRes(facing));
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                DebugLog.error(toString(), "This device doesn't support Camera");
                Toast.makeText(getActivity(), R.string.not_support_camera, Toast.LENGTH_LONG).show();
                cameraCheckPref.setChecked(false);
            }
        }

    }

    /**
     * The camera and ratio summaries are refreshed only while the switch is on and a value is set,
     * so they keep their last text while it is off. The size and transparency summaries are always
     * rebuilt from the stored index through SizeUtils.valueAt. All four detail preferences are
     * enabled exactly when the switch is on.
     */
    private void updateSummaries() {
        if (cameraCheckPref.isChecked()) {
            if (cameraPref.getValue() != null) {
                cameraPref.setSummary(cameraPref.getEntry());
            }
            if (ratioPref.getValue() != null) {
                ratioPref.setSummary(ratioPref.getEntry());
            }
        }
        sizePref.setSummary(getResources().getString(R.string.percent_size, SizeUtils.valueAt(
                sizeValues, settings.getCameraSize())));

        cameraPref.setEnabled(cameraCheckPref.isChecked());
        ratioPref.setEnabled(cameraCheckPref.isChecked());
        sizePref.setEnabled(cameraCheckPref.isChecked());
        transparencyPref.setEnabled(cameraCheckPref.isChecked());

        transparencyPref.setSummary(getResources().getString(R.string.percent_size, SizeUtils.valueAt(
                transparencyValues, settings.getCameraTransparency())));
    }

    /**
     * Returns true on API levels below 23, or when overlays are already allowed. Otherwise it
     * shows a dialog and returns false, so the pending switch change is rejected. The grant button
     * opens the system overlay settings for this package with request code 1234, and the cancel
     * button does nothing.
     */
    private boolean checkOverlayPermission() {
        if (Build.VERSION.SDK_INT >= 23
                && !Settings.canDrawOverlays(getActivity())) {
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
        return true;
    }


    /**
     * Front and back lenses get their own icons, and external or any other facing gets the generic
     * camera icon.
     */
    private int cameraIconRes(Integer facing) {
        switch (facing) {
            case CameraCharacteristics.LENS_FACING_FRONT:
                return R.drawable.ic_camera_front_white_24dp;
            case CameraCharacteristics.LENS_FACING_BACK:
                return R.drawable.ic_camera_rear_white_24dp;
        }
        return R.drawable.ic_camera_white_24dp;
    }

    @Override
    public void onDestroy() {
        if (nativeAdPref != null) {
            nativeAdPref.releaseAd();
        }
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * This assumes the host is a SubSettingActivity with an action bar, because the cast and the
     * title call depend on it.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        ((SubSettingActivity) getActivity()).getSupportActionBar().setTitle(R.string.camera_configuration);
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.verbose("com.jalrito.screenrecorder", "onPause");
        // Pairs with the registration in onResume, so preference callbacks reach this fragment
        // only while it is resumed.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.verbose("com.jalrito.screenrecorder", "onResume");
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The order matters. Every preference must be found, and both value lists loaded, before
     * updateCameraOptions and updateSummaries use them. The shared preference listener is not
     * registered yet, so the writes made here trigger no onSharedPreferenceChanged.
     */
    @Override
    public void onCreatePreferences(Bundle bundle, String s) {
        addPreferencesFromResource(R.xml.camera_setting_preference_compat);
        settings = new SettingsStore(getActivity());
        nativeAdPref = findPreference("native_pref_ad1");
        // Stores the full ad style under the ad preference's own key.
        nativeAdPref.getSharedPreferences().edit()
                .putString("native_pref_ad1", NativeAdLoader.AdStyle.FULL.name()).apply();
        cameraCheckPref = findPreference("camera_check");
        cameraCheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning the switch off is always accepted. Turning it on on API 23 and up first
                // needs the camera permission: without it, a request with code 2 is made and the
                // change is rejected. The overlay check then decides the result.
                if ((Boolean) newValue) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (androidx.core.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                            return false;
                        }
                    }
                    return checkOverlayPermission();
                }
                return true;
            }
        });
        cameraPref = findPreference("camera");
        cameraScreen = findPreference("ps_camera");
        ratioPref = findPreference("camera_ratio");
        transparencyPref = findPreference("camera_transparency");
        transparencyValues = SizeUtils.getTransparencyValues();
        transparencyPref.setOnPreferenceClickListener(new TransparencyPreferenceListener(this));
        sizePref = findPreference("camera_size");
        sizeValues = SizeUtils.getSizeValues();
        sizePref.setOnPreferenceClickListener(new SizePreferenceListener(this));
        updateCameraOptions();
        updateSummaries();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.verbose(toString(), "onActivityResult in Fragment" + requestCode);
        // Only request code 1234, from the overlay settings screen, is handled. The switch is not
        // turned on here; the result only tells the user whether the permission is now granted,
        // with an indefinite snackbar if not and a short toast if so.
        switch (requestCode) {
            case 1234: {
                if (Build.VERSION.SDK_INT >= 23) {
                    if (!Settings.canDrawOverlays(getActivity())) {
                        // The empty OK action only gives the indefinite snackbar a button, which
                        // dismisses it when pressed.
                        Snackbar snackbar = Snackbar.make(getView(), R.string.dialog_content_pop_up_window,
                                Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok, new View.OnClickListener() {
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
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Summaries refresh for every key. The lists are rebuilt only for the switch and camera
        // keys, because the ratio list depends on which camera is chosen.
        updateSummaries();
        if (Arrays.asList(
                "camera_check",
                "camera").contains(key))
            updateCameraOptions();
        ((SubSettingActivity) getActivity()).onSettingChanged(key);
    }
}
