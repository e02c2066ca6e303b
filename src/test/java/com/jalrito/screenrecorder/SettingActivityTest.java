/*
 * Covers the settings screen, which uses the platform PreferenceFragment. open builds the activity
 * and drains the main looper, pref and click find preferences by key in the fragment at
 * R.id.setting_content, and answer presses a button on the latest MaterialDialog. The tests pick
 * theme colour 3 and follow the restart intent into a rebuilt screen, pick German from the
 * language list and reopen the screen, take ad consent through its dialogs and open the
 * help-translate link. Stored values are read back through SettingsStore on the application
 * context.
 */
package com.jalrito.screenrecorder;

import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.widget.Toolbar;
import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.jalrito.advertisement.consent.AdInitializer;
import com.jalrito.utilscommon.ThemeManager;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app settings screen: theme colour, language, ad consent and the translation link.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Reads the same preferences the activity writes, so every assertion checks what was really
     * stored.
     */
    private final SettingsStore settings = new SettingsStore(ApplicationProvider.getApplicationContext());

    private static SettingActivity open(Intent intent) {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Lets the main-thread work posted during creation run before the test inspects the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Preference pref(SettingActivity activity, String key) {
        // A platform android.preference fragment, so it is looked up in the platform fragment
        // manager, not the support one.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting_content);
        return fragment.findPreference(key);
    }

    private static void click(SettingActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.setting_content);
        // The platform performClick needs the preference screen as its argument; the idle after it
        // lets the click's dialog or intent appear.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answer(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedThemeColourIsSavedAndTheScreensComeBackInIt() {
        SettingActivity activity = open(new Intent(ApplicationProvider.getApplicationContext(), SettingActivity.class));
        click(activity, "theme");
        // The colour chooser lives in the support fragment manager, under its own tag.
        ColorChooserDialog chooser = (ColorChooserDialog) activity.getSupportFragmentManager().findFragmentByTag("[MD_COLOR_CHOOSER]");
        MaterialDialog dialog = (MaterialDialog) chooser.getDialog();
        GridView grid = dialog.getCustomView().findViewById(R.id.md_grid);
        // Builds the grid cell for position 3 from the adapter and passes it to onClick, selecting
        // the fourth preset without any real layout pass.
        View fourth = grid.getAdapter().getView(3, null, grid);
        chooser.onClick(fourth);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The chosen position, 3, is stored as the theme index.
        assertEquals(3, settings.getCurrentTheme());
        assertTrue(activity.isFinishing());
        // Applying the theme finishes the screen and starts it again in a cleared task, so the
        // flag must be set.
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // Opens the restart intent as a new activity to see the theme applied.
        SettingActivity rebuilt = open(restart);
        // Same index 3 into theme_primary; the rebuilt toolbar's ColorDrawable must hold that
        // colour.
        int primary = ApplicationProvider.getApplicationContext().getResources().getIntArray(R.array.theme_primary)[3];
        Toolbar toolbar = rebuilt.findViewById(R.id.toolbar);
        assertEquals(primary, ((android.graphics.drawable.ColorDrawable) toolbar.getBackground()).getColor());
        // Leaving the rebuilt task brings the main screen back.
        rebuilt.onBackPressed();
        assertEquals("com.jalrito.screenrecorder.MainActivity", shadowOf(rebuilt).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickedLanguageIsStoredAndAppliedOnReturn() {
        SettingActivity activity = open(new Intent(ApplicationProvider.getApplicationContext(), SettingActivity.class));
        click(activity, "language_setting");
        // The item position comes from the order of the language code list, so the test stays
        // right if that list is reordered.
        int german = java.util.Arrays.asList(ThemeManager.getInstance(activity).getLanguageCodes()).indexOf("de");
        // Clicks that position in the latest AlertDialog, the list the preference opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(german);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("de", settings.getLanguage());
        // The ListPreference keeps the position as a string, not the code; if "de" sat at position
        // 5, the value would be "5" while the store holds "de".
        assertEquals(String.valueOf(german), ((ListPreference) pref(activity, "language_setting")).getValue());
        // The next started activity is the relaunch, and its first configuration locale must be
        // German.
        SettingActivity back = open(shadowOf(activity).getNextStartedActivity());
        assertEquals(Locale.GERMAN.getLanguage(), back.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void adConsentCheckboxShowsTheAnswerAndHelpTranslateOpensItsPage() {
        SettingActivity activity = open(new Intent(ApplicationProvider.getApplicationContext(), SettingActivity.class));
        CheckBoxPreference adChoice = (CheckBoxPreference) pref(activity, "preference_ad_choice");
        // A fresh environment has no consent stored, so the box starts unchecked.
        assertFalse(adChoice.isChecked());
        click(activity, "preference_ad_choice");
        // With no consent yet, one dialog opens and POSITIVE gives consent.
        answer(DialogAction.POSITIVE);
        assertTrue(adChoice.isChecked());
        // With consent given, a confirmation comes first; cancelling keeps the stored answer.
        click(activity, "preference_ad_choice");
        // NEGATIVE on the confirmation leaves the consent in place.
        answer(DialogAction.NEGATIVE);
        assertTrue(adChoice.isChecked());
        click(activity, "preference_ad_choice");
        answer(DialogAction.POSITIVE);
        // POSITIVE on the confirmation leads to a second dialog, whose NEGATIVE withdraws the
        // consent.
        answer(DialogAction.NEGATIVE);
        assertFalse(adChoice.isChecked());
        // The consent helper must agree with the checkbox.
        assertFalse(AdInitializer.helper.isConsentGiven(activity));

        click(activity, "help_translate");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the action and the host of the opened link are checked.
        assertEquals("translate.example", view.getData().getHost());
    }
}
