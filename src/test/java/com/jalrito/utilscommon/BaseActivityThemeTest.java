/*
 * Checks utilscommon screens against saved settings. A theme index and language stored through
 * SettingsStore should colour RecommendAppActivity's toolbar, status bar, navigation bar and
 * colorPrimary attribute, and switch its resource locale. ThemeManager.applyLocale should map
 * region-coded Chinese values to Locale constants. RecommendAppActivity should list recommended
 * apps from JSON in the default shared preferences and open a store link on click. Because
 * applyLocale changes the JVM default locale, the original locale is captured with each test
 * instance and restored after each test.
 */
package com.jalrito.utilscommon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.kts.ui.RecommendAppActivity;
import com.jalrito.utilscommon.prefs.SettingsStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityThemeTest {
    /**
     * Captured when the test instance is created, before the test can change the default.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    @Test
    public void savedThemeAndLanguageColourAThemedScreen() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore store = new SettingsStore(app);
        // Settings are saved before the activity is built, because the asserts expect them applied
        // at creation. Index 5 picks the sixth entry of both colour arrays.
        store.setCurrentTheme(5);
        store.setLanguage("fr");

        RecommendAppActivity activity = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();

        int[] primary = app.getResources().getIntArray(R.array.theme_primary);
        int[] primaryDark = app.getResources().getIntArray(R.array.theme_primary_dark);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar background is expected to be a plain ColorDrawable; any other drawable makes
        // this cast fail.
        assertEquals(primary[5], ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(primaryDark[5], activity.getWindow().getStatusBarColor());
        assertEquals(primaryDark[5], activity.getWindow().getNavigationBarColor());
        TypedValue colorPrimary = new TypedValue();
        // Passing true resolves references, so data holds the final colour, which must equal
        // primary[5].
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, colorPrimary, true);
        assertEquals(primary[5], colorPrimary.data);
        assertEquals(activity.getString(R.string.recommend_apps), activity.getSupportActionBar().getTitle());
        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void regionCodesMapToTheirChineseLocales() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsStore store = new SettingsStore(app);
        store.setLanguage("zh-rTW");
        // applyLocale is called with the application context and no activity, and must change
        // Locale.getDefault.
        ThemeManager.getInstance(app).applyLocale(app);
        // Locale.TRADITIONAL_CHINESE is zh_TW and Locale.SIMPLIFIED_CHINESE is zh_CN.
        assertEquals(Locale.TRADITIONAL_CHINESE, Locale.getDefault());
        store.setLanguage("zh-rCN");
        ThemeManager.getInstance(app).applyLocale(app);
        assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());
    }

    @Test
    public void recommendedAppsListOthersAndOpenTheirStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        // One entry carries this app's own package id and one sets bannedApp to true. Only the
        // notes entry may be shown, as the item count of 1 asserts.
        String json = "[{\"id\":\"" + app.getPackageName() + "\",\"title\":\"Self\"},"
                + "{\"id\":\"org.example.banned\",\"title\":\"Banned\",\"bannedApp\":true},"
                + "{\"id\":\"org.example.notes\",\"title\":\"Notes\",\"description\":\"Take notes\"}]";
        // commit writes synchronously, so the JSON is stored before the activity is built and
        // reads it.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("recommend_app_json", json).commit();

        RecommendAppActivity activity = Robolectric.buildActivity(RecommendAppActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recommend_list);
        list.measure(0, 0);
        // The list must be laid out before child 0 exists to be clicked.
        list.layout(0, 0, 480, 800);
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=org.example.notes", started.getDataString());
    }
}
