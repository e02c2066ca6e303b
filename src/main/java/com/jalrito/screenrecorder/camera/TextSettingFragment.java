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

import e.a.a.b;
import e.a.a.f_2;

import java.util.List;

/**
 * Settings screen for the text overlay. It listens to shared preference changes only between a1
 * and V0, and every change redraws all summaries and enabled states.
 */
public class TextSettingFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private EditTextPreference textPref;
    Preference textSizePref;
    private Preference textColorPref, backgroundColorPref;
    private Preference fontPref;

    private SwitchPreferenceCompat textCheckPref;

    SettingsStore settings;
    List<Integer> sizeList;
    private FontAdapter fontPicker;

    private NativeAdPreferenceCompat nativeAdPref;

    /**
     * Formats a color as a '#aarrggbb' hex string with two digits per channel.
     *
     * @param color the color to turn into a hex string.
     * @return the hex string representing the color.
     */
    public static String colorToHex(int color) {
        String alpha = Integer.toHexString(Color.alpha(color));
        String red = Integer.toHexString(Color.red(color));
        String green = Integer.toHexString(Color.green(color));
        String blue = Integer.toHexString(Color.blue(color));
        // Integer.toHexString drops leading zeros, so a channel below 16 gives one digit. Padding
        // keeps every channel at two digits: 0x0A10FF05 gives "#0a10ff05".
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
        // The digits are lowercase, so updateSummaries uppercases them for display.
        return "#" + alpha + red + green + blue;
    }

    /**
     * Rebuilds every displayed value from the stored settings. It runs at creation and again on
     * each preference change, so it must not write preferences, or onSharedPreferenceChanged would
     * run again.
     */
    private void updateSummaries() {
        textPref.O0(settings.getText());

        // The stored value is a slider position, not a size. getSizeValue maps it through sizeList
        // to the number shown.
        textSizePref.O0(String.valueOf(SizeUtils.getSizeValue(sizeList, settings.getTextSize2())));

        textColorPref.O0(colorToHex(settings.getTextColor()).toUpperCase());
        backgroundColorPref.O0(colorToHex(settings.getBackgroundColor()).toUpperCase());

        backgroundColorPref.E().setTint(settings.getBackgroundColor());
        textColorPref.E().setTint(settings.getTextColor());

        // The text options are only enabled while the text overlay is switched on
        textPref.E0(textCheckPref.Y0());
        textSizePref.E0(textCheckPref.Y0());
        fontPref.E0(textCheckPref.Y0());
        textColorPref.E0(textCheckPref.Y0());
        backgroundColorPref.E0(textCheckPref.Y0());
    }

    // Returns false and asks for the overlay permission when it is missing
    private boolean checkOverlayPermission() {
        // Before API 23 the overlay permission is granted at install, so only newer versions need
        // the runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(C())) {
                f_2.d_2 dialogBuilder = new f_2.d_2(C());
                dialogBuilder.q(R.mipmap.ic_launcher);
                dialogBuilder.O(R.string.app_name);
                dialogBuilder.f(R.string.dialog_content_pop_up_window);
                dialogBuilder.G(new f_2.m() {
                    @Override
                    public void a(f_2 dialog, b which) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + C().getPackageName()));

                        // Request code 1234 must match the check in onActivityResult.
                        startActivityForResult(intent, 1234);
                    }
                });
                dialogBuilder.H(R.string.grant_permission);

                dialogBuilder.E(new f_2.m() {
                    @Override
                    public void a(f_2 dialog, b which) {
                    }
                });
                dialogBuilder.z(R.string.cancel);

                dialogBuilder.L();

                // Returning false makes the switch reject the change, so it stays off until the
                // permission is granted and the user toggles it again.
                return false;
            }
        }
        return true;
    }

    @Override
    public void K0() {
        // nativeAdPref is only assigned in onCreatePreferences, so it can still be null here.
        if (nativeAdPref != null)
            nativeAdPref.releaseAd();
        super.K0();
    }

    @Override
    public void V0() {
        super.V0();
        DebugLog.verbose("com.jalrito.screenrecorder", "onPause");
        // Must pair with the registration in a1. Otherwise an inactive fragment would keep
        // redrawing summaries and calling onSettingChanged.
        f2().R().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void a1() {
        super.a1();
        DebugLog.verbose("com.jalrito.screenrecorder", "onResume");
        f2().R().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        M1(true);
        // The cast assumes the host is a SubSettingActivity. Any other host throws
        // ClassCastException here.
        SubSettingActivity activity = (SubSettingActivity) C();
        activity.E().w(R.string.text_configuration);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Loaded first so that every key looked up below belongs to this layout.
        b2(R.xml.text_setting_preference_compat);


        settings = new SettingsStore(C());

        nativeAdPref = e("native_pref_ad1");
        // Written on every creation, so the style under this key is always FULL whatever was
        // stored before.
        com.jalrito.screenrecorder.R().edit().putString("native_pref_ad1", NativeAdLoader.AdStyle.FULL.name()).apply();

        textCheckPref = e("text_check");
        textCheckPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Only switching the overlay on needs the permission. Switching it off is always
                // accepted.
                if ((boolean) newValue) {
                    return checkOverlayPermission();
                }

                return true;
            }
        });

        textSizePref = e("text_size2");
        // Must be set before updateSummaries at the end and before any size dialog opens, since
        // both read it.
        sizeList = SizeUtils.getSizeList();

        textSizePref.setOnPreferenceClickListener(new TextSizeClickListener(this));

        textPref = (EditTextPreference) e("text");

        textColorPref = e("text_color");
        textColorPref.E().setTint(settings.getTextColor());
        textColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ColorChooserDialog.Builder builder = new ColorChooserDialog.Builder(C(), R.string.text_color);
                builder.b(true);
                builder.c(true);
                builder.e(R.string.md_custom_label);
                builder.i(R.string.md_presets_label);
                builder.h(settings.getTextColor());
                // The tag matches the preference key, which tells this dialog apart from the
                // background color one.
                builder.l("text_color");
                builder.j(C());
                return false;
            }
        });

        backgroundColorPref = e("background_color");
        backgroundColorPref.E().setTint(settings.getBackgroundColor());
        backgroundColorPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ColorChooserDialog.Builder builder = new ColorChooserDialog.Builder(C(), R.string.text_color);
                builder.b(true);
                builder.c(true);
                builder.e(R.string.md_custom_label);
                builder.i(R.string.md_presets_label);
                builder.h(settings.getBackgroundColor());
                // The tag matches the preference key, which tells this dialog apart from the text
                // color one.
                builder.l("background_color");
                builder.j(C());
                return false;
            }
        });

        fontPref = f2().a1("font");

        fontPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final FragmentActivity activity = C();

                // With any other host the dialog is not shown, but the click is still reported as
                // handled.
                if (activity instanceof SubSettingActivity) {
                    // A fresh adapter on each click starts from the stored font, so a cancelled
                    // choice is dropped.
                    fontPicker = new FontAdapter(activity, settings.getFont(),
                            new FontAdapter.OnFontSelectedListener() {
                                @Override
                                public void onFontSelected(int position) {
                                    // Picking a font only changes the adapter. Nothing is stored
                                    // until OK.
                                    fontPicker.selectFont(position);
                                    fontPicker.refresh();
                                }

                            });

                    f_2.d_2 dialogBuilder = new f_2.d_2(activity);

                    dialogBuilder.O(R.string.font);

                    dialogBuilder.a(fontPicker, new LinearLayoutManager(C()));

                    dialogBuilder.H(android.R.string.ok);

                    dialogBuilder.z(android.R.string.cancel);


                    dialogBuilder.G(new f_2.m() {
                        @Override
                        public void a(f_2 dialog, b which) {
                            // Stored only on OK. updateSummaries does not cover the font, so its
                            // summary is refreshed here.
                            settings.setFont(fontPicker.getCurrentFont());
                            fontPref.O0(new FontNameReader().findFontName(settings.getFont()));
                        }
                    });

                    dialogBuilder.L();
                }

                return true;
            }
        });

        // Set here once because updateSummaries skips the font.
        fontPref.O0(new FontNameReader().findFontName(settings.getFont()));

        updateSummaries();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // All summaries are redrawn on any key change, then the host is told which key changed.
        updateSummaries();

        SubSettingActivity activity = (SubSettingActivity) C();
        activity.onSettingChanged(s);
    }

    @Override
    public void y0(Bundle savedInstanceState) {
        super.y0(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.verbose(toString(), "onActivityResult in Fragment" + requestCode);

        // The result code is ignored; the permission state is read directly instead.
        if (requestCode == 1234) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(C())) {
                    // The indefinite snackbar stays up until the user taps OK.
                    Snackbar snackbar = Snackbar.make(j0(), R.string.dialog_content_pop_up_window, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                    snackbar.O();

                } else {
                    Toast.makeText(C(), R.string.alert_window_permission_granted, Toast.LENGTH_SHORT).show();
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

    }
}
