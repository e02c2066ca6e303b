/*
 * Base screen that applies the stored theme and language before the activity is created, and lets
 * subclasses color the system bars and toolbar from the theme's colors. Subclasses must let
 * onCreate run first, because setupToolbar reads the ThemeManager that onCreate fetches.
 */
package com.jalrito.utilscommon;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.prefs.SettingsStore;

public class BaseActivity extends AppCompatActivity {
    protected ThemeManager themeManager;

    protected Toolbar toolbar;

    private Context appContext;
    protected SettingsStore prefs;

    /**
     * Needs a layout containing R.id.toolbar; without one only the system bars are colored, and on
     * versions before Lollipop only the toolbar is.
     */
    protected void setupToolbar( String name) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window w = getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(themeManager.getPrimaryDarkColor());
            w.setNavigationBarColor(themeManager.getPrimaryDarkColor());
        }
        toolbar = findViewById(R.id.toolbar);
        if (toolbar!=null){
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(name);
            }
            toolbar.setBackgroundColor(themeManager.getPrimaryColor());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        themeManager = ThemeManager.getInstance(appContext = getApplicationContext());
        int themeStyle = themeManager.getThemeStyle();
        // The theme has to be set before super.onCreate so that views created afterwards use it.
        setTheme(themeStyle);
        themeManager.applyLocale(getBaseContext());
        super.onCreate(savedInstanceState);
    }
}
