/*
 * Holds the chosen theme index and the matching color arrays, and maps stored language codes to a
 * Locale applied to a context's resources. All state is static, so the single instance returned by
 * getInstance only wraps it. Each getInstance call re-reads the theme index from settings and the
 * colors from resources, so callers must call it before using the color getters. The theme index
 * indexes the style table and the primary and dark color arrays in parallel, so it must stay below
 * the length of each.
 */
package com.jalrito.utilscommon;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.util.Locale;

public class ThemeManager {
    private static SettingsStore prefs;
    private static int themeIndex;
    private static int[] primaryColors;
    private static int[] primaryDarkColors;

    public static int[] getPrimaryColors() {
        return primaryColors;
    }

    private static final ThemeManager instance = new ThemeManager();
    private static final int[] themeStyles = {
            R.style.AppTheme, R.style.AppThemeTwo, R.style.AppThemeThree, R.style.AppThemeFour, R.style.AppThemeFive, R.style.AppThemeSix,R.style.AppThemeSeven,R.style.AppThemeEight, R.style.AppThemeNine, R.style.AppThemeTen, R.style.AppThemeEleven,R.style.AppThemeTwelve, R.style.AppThemeThirteen, R.style.AppThemeFourteen, R.style.AppThemeFifteen, R.style.AppThemeSixteen
    };

    /**
     * Refreshes the shared static fields on every call, so a theme changed through another
     * SettingsStore is picked up the next time any screen calls this.
     */
    public static ThemeManager getInstance(Context context) {
        prefs = new SettingsStore(context);
        themeIndex = prefs.getCurrentTheme();
        primaryColors = context.getResources().getIntArray(R.array.theme_primary);
        context.getResources().getIntArray(R.array.theme_accent);
        primaryDarkColors = context.getResources().getIntArray(R.array.theme_primary_dark);
        context.getResources().getIntArray(R.array.theme_accent_dark);
        return instance;
    }

    public int getPrimaryDarkColor() {
        return primaryDarkColors[themeIndex];
    }

    public int getPrimaryColor() {
        return primaryColors[themeIndex];
    }

    /**
     * Returns the first index whose primary color equals the given color; for a color that is not
     * in the array it falls back to the current theme index rather than -1.
     */
    public int indexOfPrimaryColor(int color) {
        for (int i = 0; i < primaryColors.length; i++) {
            if (color == primaryColors[i]) {
                return i;
            }
        }
        return themeIndex;
    }

    public int getThemeStyle() {
        return themeStyles[themeIndex];
    }

    /**
     * The 23 names line up by position with the codes from getLanguageCodes, so a picker showing
     * name i stores code i.
     */
    public CharSequence[] getLanguageNames(Context context) {
        return new CharSequence[]{
                context.getResources().getString(R.string.automatic),
                context.getResources().getString(R.string.indonesian),
                context.getResources().getString(R.string.malay),
                context.getResources().getString(R.string.czech),
                context.getResources().getString(R.string.danish),
                context.getResources().getString(R.string.deutsch),
                context.getResources().getString(R.string.english),
                context.getResources().getString(R.string.spanish),
                context.getResources().getString(R.string.french),
                context.getResources().getString(R.string.italian),
                context.getResources().getString(R.string.korean),
                context.getResources().getString(R.string.norsk),
                context.getResources().getString(R.string.polish),
                context.getResources().getString(R.string.portuguese),
                context.getResources().getString(R.string.turkish),
                context.getResources().getString(R.string.vietnam),
                context.getResources().getString(R.string.russian),
                context.getResources().getString(R.string.japanese),
                context.getResources().getString(R.string.traditional_chinese),
                context.getResources().getString(R.string.simplified_chinese),
                context.getResources().getString(R.string.greek),
                context.getResources().getString(R.string.thai),
                context.getResources().getString(R.string.bulgarian)
        };
    }

    /**
     * Saves the index, then reads it back from settings so that the cached value matches what was
     * stored.
     */
    public void setThemeIndex(int index) {
        prefs.setCurrentTheme(index);
        themeIndex = prefs.getCurrentTheme();
    }

    /**
     * Picks a Locale from the stored language code, makes it the process default and writes it
     * into the context's resource configuration. The two zh codes map to the predefined Chinese
     * locales, en to English and auto to the current default; any other code such as de becomes
     * new Locale("de").
     */
    public void applyLocale(Context context) {
        Locale myLocale;
        Configuration conf = context.getResources().getConfiguration();
        SettingsStore prefsLocal = new SettingsStore(context);
        if ("zh-rTW".equalsIgnoreCase(prefsLocal.getLanguage())) {
            myLocale = Locale.TRADITIONAL_CHINESE;
        } else if ("zh-rCN".equalsIgnoreCase(prefsLocal.getLanguage())) {
            myLocale = Locale.SIMPLIFIED_CHINESE;
        } else if ("en".equalsIgnoreCase(prefsLocal.getLanguage())) {
            myLocale = Locale.ENGLISH;
        } else if ("auto".equalsIgnoreCase(prefsLocal.getLanguage())) {
            myLocale = Locale.getDefault();
        } else {
            myLocale = new Locale(prefsLocal.getLanguage());
        }

        Locale.setDefault(myLocale);
        // setLocale is used from API 17 on; older versions assign the public locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(myLocale);
        } else {
            conf.locale = myLocale;
        }
        // Without this update, this context's resources keep serving strings in the previous
        // language.
        context.getResources().updateConfiguration(conf, context.getResources().getDisplayMetrics());
    }

    public CharSequence[] getLanguageCodes() {
        return new CharSequence[]{
                "auto",
                "in",
                "ms",
                "cs",
                "da",
                "de",
                "en",
                "es",
                "fr",
                "it",
                "ko",
                "no",
                "pl",
                "pt",
                "tr",
                "vi",
                "ru",
                "ja",
                "zh-rTW",
                "zh-rCN",
                "el",
                "th",
                "bg"
        };
    }
}
