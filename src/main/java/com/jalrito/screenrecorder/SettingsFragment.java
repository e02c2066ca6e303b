/*
 * Builds the settings screen from the setting_preference XML and wires handlers for ad consent,
 * theme colour, app language and a translation-help link. The ad-choice checkbox mirrors the
 * consent state reported by AdInitializer.helper. Clicking it either asks for confirmation first
 * or goes straight to showAdConsent, whose callback sets the checkbox from the new consent result.
 * Picking a language stores the matching language code in SettingsStore and restarts
 * SettingActivity in a fresh task. The fragment listens for shared-preference changes only between
 * onResume and onPause.
 */
package com.jalrito.screenrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.jalrito.advertisement.consent.AdInitializer;
import com.jalrito.advertisement.consent.listener.ConsentListener;
import com.jalrito.utilscommon.ThemeManager;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private Preference themePref;
    private Preference helpTranslatePref;

    private ThemeManager themeManager;
    private ListPreference languagePref;
    private SettingsStore settings;
    private CheckBoxPreference adChoicePref;

    /**
     * When consent is already given, a confirmation dialog comes between the click and the consent
     * form: OK reruns the consent request, while Cancel sets the checkbox back to the stored
     * consent state, since the checkbox may already show the toggled value. Without prior consent
     * the form opens directly. Returning false leaves the click unhandled, so the preference's
     * default processing continues.
     */
    private boolean onAdChoiceClicked(Preference preference) {
        if (AdInitializer.helper.isConsentGiven(getActivity())) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(R.string.preference_opt_out_confirmation_dialog_title);
            builder.content(R.string.preference_opt_out_confirmation_dialog_message);
            builder.contentGravity(GravityEnum.CENTER);
            builder.positiveText(android.R.string.ok);
            builder.negativeText(R.string.cancel);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    showAdConsent();
                }
            });
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                    adChoicePref.setChecked(AdInitializer.helper.isConsentGiven(getActivity().getApplicationContext()));
                }
            });
            builder.autoDismiss(true);
            builder.show();
        } else {
            showAdConsent();
        }

        return false;
    }

    /**
     * Builds a new AdInitializer on each call and asks it for consent; the listener's
     * isConsentGiven result becomes the checkbox state, so the screen reflects whatever the user
     * chose in the form, including declining.
     */
    private void showAdConsent() {
        AdInitializer adInitializer = new AdInitializer(getActivity(), "ca-app-pub-XXXXXXXXXXXXXXXX", "https://privacy.example/policy", "", false, true);
        adInitializer.requestConsent(new ConsentListener() {
            @Override
            public void onConsentChanged(boolean isEEAorUnknown, boolean isConsentGiven) {
                adChoicePref.setChecked(isConsentGiven);
            }
        });
    }

    /**
     * Fills the language list with display names from ThemeManager and uses each name's index as
     * its value, so the stored value is a position into getLanguageCodes(), which the change
     * listener in onCreate reads back. For three names the values are "0", "1" and "2".
     */
    private void setupLanguageList() {
        CharSequence[] entries = themeManager.getLanguageNames(this.getActivity());
        CharSequence[] entryValues = new CharSequence[entries.length];
        for (int i = 0; i < entries.length; i++) {
            entryValues[i] = String.valueOf(i);
        }
        languagePref.setEntries(entries);
        languagePref.setEntryValues(entryValues);
        // With nothing stored yet, the first language is selected.
        if (languagePref.getValue() == null) {
            languagePref.setValue("0");
        }
        // A stored index beyond the current list is clamped to the last entry, so later parsing
        // and lookups stay in range; for example, a saved "5" with three names becomes "2".
        if (Integer.parseInt(languagePref.getValue()) >= entries.length) {
            languagePref.setValue(String.valueOf(entries.length - 1));
        }
    }

    private void refreshSettings() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.verbose(this.toString(), "onActivityResult in Fragment" + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.themeManager = ThemeManager.getInstance(getActivity());
        // The preferences must be inflated here, before any findPreference call below, which would
        // otherwise return null.
        addPreferencesFromResource(R.xml.setting_preference);
        settings = new SettingsStore(getActivity());
        adChoicePref = (CheckBoxPreference) getPreferenceScreen().findPreference("preference_ad_choice");
        // Outside the EEA, where consent is not asked for, the ad-choice entry is removed from the
        // screen entirely.
        if (AdInitializer.helper.isInEeaOrUnknown(getActivity())) {
            // Inside the EEA, or when the region is unknown, the checkbox starts from the stored
            // consent state and its clicks go through onAdChoiceClicked.
            adChoicePref.setChecked(AdInitializer.helper.isConsentGiven(getActivity().getApplicationContext()));
            adChoicePref.setOnPreferenceClickListener(this::onAdChoiceClicked);
        } else {
            getPreferenceScreen().removePreference(adChoicePref);
        }
        this.themePref = getPreferenceScreen().findPreference("theme");
        this.themePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The colour chooser is only shown when the host is SettingActivity, which
                // receives the picked colour; under any other host the click does nothing. The
                // palette is limited to ThemeManager's primary colours, with the current colour
                // preselected and free input disabled.
                Activity activity = SettingsFragment.this.getActivity();
                if (activity instanceof SettingActivity) {
                    ColorChooserDialog.Builder builder = new ColorChooserDialog.Builder(activity, R.string.theme);
                    builder.preselect(SettingsFragment.this.themeManager.getPrimaryColor());
                    builder.customColors(ThemeManager.getPrimaryColors(), null);
                    builder.allowUserColorInput(false);
                    builder.dynamicButtonColor(false);
                    builder.accentMode(true);
                    builder.show((SettingActivity) activity);
                }
                return false;
            }
        });

        this.languagePref = (ListPreference) this.getPreferenceScreen().findPreference("language_setting");
        this.setupLanguageList();
        this.languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Configuration config = SettingsFragment.this.getResources().getConfiguration();
                int position = Integer.parseInt((String) newValue);
                settings.setLanguage(SettingsFragment.this.themeManager.getLanguageCodes()[position].toString());
                SettingsFragment.this.getActivity().getBaseContext().getResources().updateConfiguration(config, null);

                // SettingActivity is relaunched with the task cleared so every screen is rebuilt
                // under the new language, and the INTENT_CLEAR_ACTIVITY extra is passed to it as
                // true.
                Intent intent = new Intent();
                intent.setClass(getActivity(), SettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.putExtra("INTENT_CLEAR_ACTIVITY", true);
                getActivity().startActivity(intent);
                // Returning true lets the ListPreference save the new index as its value.
                return true;
            }
        });
        this.helpTranslatePref = this.getPreferenceManager().findPreference("help_translate");
        this.helpTranslatePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the translation project page with a view intent; returning true marks the
                // click as handled.
                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://translate.example/collaboration/project?id=PROJECT_ID"));
                SettingsFragment.this.startActivity(intent);
                return true;
            }
        });

    }



    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here, paired with the registration in onResume, limits change callbacks to
        // the time the fragment is in the foreground.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        refreshSettings();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
