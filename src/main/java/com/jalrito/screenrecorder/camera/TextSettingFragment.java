/*
 * Builds the text-overlay settings screen from an XML preference resource and connects each
 * preference to a dialog: a slider for size, handled by TextSizeClickListener and
 * SizeConfirmListener through this class's package-visible settings, sizeList and textSizePref
 * fields; color choosers; and a font list. The on/off switch refuses to turn on while the overlay
 * permission is missing. In that case it sends the user to the system permission page with request
 * code 1234, and onActivityResult reports the outcome. When a shared preference changes, summaries
 * are redrawn and SubSettingActivity is told which key changed.
 */
package com.jalrito.screenrecorder.camera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.google.android.material.snackbar.Snackbar;
import com.jalrito.advertisement.ads.support.Preference.NativeAdPreferenceCompat;
import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.SubSettingActivity;
import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.screenrecorder.tool.FontNameReader;
import com.jalrito.screenrecorder.view.FontAdapter;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

/**
 * Settings screen for the text overlay. It listens to shared preference changes only between
 * onResume and onPause, and every change redraws all summaries and enabled states.
 */
public class TextSettingFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private EditTextPreference textPref;
    /**
     * Package-visible so SizeConfirmListener can refresh this summary once a size is confirmed.
     */
    Preference textSizePref;
    private Preference textColorPref, backgroundColorPref;
    private Preference fontPref;

    private SwitchPreferenceCompat textCheckPref;

    /**
     * Created in onCreatePreferences and read by the size listeners in this package, so no dialog
     * may open before that runs.
     */
    SettingsStore settings;
    /**
     * Maps a stored size index to the displayed size. Its length also sets the slider's range in
     * TextSizeClickListener.
     */
    List<Integer> sizeList;
    /**
     * Rebuilt each time the font dialog opens, and the OK callback reads the font currently chosen
     * in it.
     */
    private FontAdapter fontPicker;

    /**
     * Released in onDestroy so the loaded ad does not outlive the screen.
     */
    private NativeAdPreferenceCompat nativeAdPref;

    /**
     * Formats a color as a '#aarrggbb' hex string with two digits per channel.
     *
     * @param color the color to turn into a hex string.
     * @return the hex string representing the color.
     */
    public static String colorToHex(int color) {
        // Integer.toHexString drops leading zeros, so a channel below 16 gives one digit and is
        // padded below. For example, alpha 255, red 0, green 128 and blue 10 become #ff00800a.
        String alpha = Integer.toHexString(Color.alpha(color));
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));
        if (alpha.length() == 1) {
            alpha = "0" + alpha;
        }
        if (red.length() == 1) {
            red = "0" + red;
        }
        if (green.length() == 1) {
            green = "0" + green;
        }
        if (blue.length() == 1) {
            blue = "0" + blue;
        }
        return "#" + alpha + red + green + blue;
    }

    /**
     * Rereads every value from the settings store instead of only the changed key, so one call
     * serves both the first draw and any later change. The font summary is not handled here.
     */
    private void updateSummaries() {
        textPref.setSummary(settings.getText());

        // The stored value is an index into sizeList, and the summary shows the size it maps to.
        textSizePref.setSummary(String.valueOf(SizeUtils.getSizeValue(sizeList, settings.getTextSize2())));

        // Uppercased for display, so the example above is shown as #FF00800A.
        textColorPref.setSummary(colorToHex(settings.getTextColor()).toUpperCase());
        backgroundColorPref.setSummary(colorToHex(settings.getBackgroundColor()).toUpperCase());

        // Tinting each icon with its color makes it act as a swatch of the current value.
        backgroundColorPref.getIcon().setTint(settings.getBackgroundColor());
        textColorPref.getIcon().setTint(settings.getTextColor());

        // The text options are only enabled while the text overlay is switched on
        textPref.setEnabled(textCheckPref.isChecked());
        textSizePref.setEnabled(textCheckPref.isChecked());
        fontPref.setEnabled(textCheckPref.isChecked());
        textColorPref.setEnabled(textCheckPref.isChecked());
        backgroundColorPref.setEnabled(textCheckPref.isChecked());
    }

    // Returns false and asks for the overlay permission when it is missing
    private boolean checkOverlayPermission() {
        // Settings.canDrawOverlays exists only from API 23, so older versions skip the check and
        // report the permission as present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(getActivity())) {
                MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
                dialogBuilder.iconRes(R.mipmap.ic_launcher);
                dialogBuilder.title(R.string.app_name);
                dialogBuilder.content(R.string.dialog_content_pop_up_window);
                dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The package: URI opens the permission page for this app rather than the
                        // general list.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getActivity().getPackageName()));

                        // Request code 1234 is matched in onActivityResult, which tells the user
                        // whether the permission was granted.
                        startActivityForResult(intent, 1234);
                    }
                });
                dialogBuilder.positiveText(R.string.grant_permission);

                // Cancel only closes the dialog, and the switch stays off because this method has
                // already returned false.
                dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                    }
                });
                dialogBuilder.negativeText(R.string.cancel);

                dialogBuilder.show();

                // Returning false makes the change listener reject the switch change. The overlay
                // therefore stays off even if the user grants the permission, until the user turns
                // the switch on again.
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // Guarded because the ad preference is assigned only once onCreatePreferences has run.
        if (nativeAdPref != null)
            nativeAdPref.releaseAd();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.verbose("com.jalrito.screenrecorder", "onPause");
        // Must pair with the registration in onResume. Otherwise an inactive fragment would keep
        // redrawing summaries and calling onSettingChanged.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.verbose("com.jalrito.screenrecorder", "onResume");
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        setHasOptionsMenu(true);
        // The cast requires SubSettingActivity as host, and onSharedPreferenceChanged relies on
        // the same host.
        SubSettingActivity activity = (SubSettingActivity) getActivity();
        activity.getSupportActionBar().setTitle(R.string.text_configuration);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The preferences must be inflated before any findPreference call below, or those lookups
        // find nothing.
        addPreferencesFromResource(R.xml.text_setting_preference_compat);


        settings = new SettingsStore(getActivity());

        nativeAdPref = findPreference("native_pref_ad1");
        // Writes the FULL ad style under the ad preference's own key each time the screen is
        // created.
        nativeAdPref.getSharedPreferences().edit().putString("native_pref_ad1", NativeAdLoader.AdStyle.FULL.name()).apply();

        textCheckPref = findPreference("text_check");
        textCheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only turning the switch on needs the overlay permission, and turning it off is
                // always accepted.
                if ((boolean) newValue) {
                    return checkOverlayPermission();
                }

                return true;
            }
        });

        textSizePref = findPreference("text_size2");
        // Loaded before the size listener is attached, because the size dialog reads it for both
        // its range and its labels.
        sizeList = SizeUtils.getSizeList();

        textSizePref.setOnPreferenceClickListener(new TextSizeClickListener(this));

        textPref = findPreference("text");

        textColorPref = findPreference("text_color");
        textColorPref.getIcon().setTint(settings.getTextColor());
        textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The background chooser below is set up the same way, and the tag tells the two
                // choosers apart.
                ColorChooserDialog.Builder builder = new ColorChooserDialog.Builder(getActivity(), R.string.text_color);
                builder.allowUserColorInput(true);
                builder.allowUserColorInputAlpha(true);
                builder.customButton(R.string.md_custom_label);
                builder.presetsButton(R.string.md_presets_label);
                // Preselecting the stored color opens the chooser on the current value.
                builder.preselect(settings.getTextColor());
                builder.tag("text_color");
                builder.show(getActivity());
                // Returns false, unlike the size and font preferences, which report their clicks
                // as handled.
                return false;
            }
        });

        backgroundColorPref = findPreference("background_color");
        backgroundColorPref.getIcon().setTint(settings.getBackgroundColor());
        backgroundColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ColorChooserDialog.Builder builder = new ColorChooserDialog.Builder(getActivity(), R.string.background_color);
                builder.allowUserColorInput(true);
                builder.allowUserColorInputAlpha(true);
                builder.customButton(R.string.md_custom_label);
                builder.presetsButton(R.string.md_presets_label);
                builder.preselect(settings.getBackgroundColor());
                builder.tag("background_color");
                builder.show(getActivity());
                return false;
            }
        });

        fontPref = getPreferenceScreen().findPreference("font");

        fontPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final FragmentActivity activity = getActivity();

                // Without a SubSettingActivity host no dialog opens, but the click is still
                // reported as handled.
                if (activity instanceof SubSettingActivity) {
                    // The adapter starts on the stored font. Tapping a row only moves the
                    // selection inside the adapter and saves nothing.
                    fontPicker = new FontAdapter(activity, settings.getFont(),
                            new FontAdapter.OnFontSelectedListener() {
                                @Override
                                public void onFontSelected(int position) {
                                    fontPicker.selectFont(position);
                                    fontPicker.refresh();
                                }

                            });

                    MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activity);

                    dialogBuilder.title(R.string.font);

                    dialogBuilder.adapter(fontPicker, new LinearLayoutManager(getActivity()));

                    dialogBuilder.positiveText(android.R.string.ok);

                    dialogBuilder.negativeText(android.R.string.cancel);


                    dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // Only OK stores the adapter's current font, so Cancel discards the
                            // selection along with the adapter.
                            settings.setFont(fontPicker.getCurrentFont());
                            // Set here directly because updateSummaries never touches the font
                            // summary.
                            fontPref.setSummary(new FontNameReader().findFontName(settings.getFont()));
                        }
                    });

                    dialogBuilder.show();
                }

                return true;
            }
        });

        // Initial font summary, for the same reason.
        fontPref.setSummary(new FontNameReader().findFontName(settings.getFont()));

        // Draws every other summary and enabled state once, because the change listener is not
        // registered until onResume.
        updateSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // s is the changed key. updateSummaries ignores it and redraws everything, while the
        // activity receives it to react to that one setting.
        updateSummaries();

        SubSettingActivity activity = (SubSettingActivity) getActivity();
        activity.onSettingChanged(s);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.verbose(toString(), "onActivityResult in Fragment" + requestCode);

        // Only the request started by checkOverlayPermission is handled here, and every other code
        // just goes to super.
        if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The switch change was already rejected, so a granted permission does not turn
                // the overlay on by itself.
                if (!Settings.canDrawOverlays(getActivity())) {
                    // An indefinite snackbar keeps the reminder visible until the user dismisses
                    // it through its OK action, which does nothing else.
                    Snackbar snackbar = Snackbar.make(getView(), R.string.dialog_content_pop_up_window, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    snackbar.show();

                } else {
                    Toast.makeText(getActivity(), R.string.alert_window_permission_granted, Toast.LENGTH_SHORT).show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }
}
