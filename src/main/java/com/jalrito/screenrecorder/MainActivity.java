/*
 * Hosts the screen recorder's main screen: a two-page pager, a navigation drawer, an options menu,
 * ad views and a button that starts or stops recording. A press on the record button runs a chain
 * of checks: overlay access, runtime permissions, popup access, then the screen-capture grant.
 * Each check that fails stops the chain and shows a dialog or a system request. Its callback
 * (onActivityResult or onRequestPermissionsResult) runs the chain again once access is granted.
 * The recording service reports its state through a broadcast receiver, which is live only between
 * onResume and onPause. That receiver and onResume keep the button icon and the recordingActive
 * flag matched to the service, and a finished recording refreshes the video list page.
 */
package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.color.ColorChooserDialog;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.jalrito.advertisement.About;
import com.jalrito.advertisement.Help;
import com.jalrito.advertisement.ads.AdSessionManager;
import com.jalrito.advertisement.ads.BannerAdManager;
import com.jalrito.advertisement.ads.InterstitialAdManager;
import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.advertisement.ads.RewardedAdController;
import com.jalrito.advertisement.paging.AdFetcher;
import com.jalrito.advertisement.consent.AdInitializer;
import com.jalrito.advertisement.consent.listener.BooleanConsentListener;
import com.jalrito.screenrecorder.serviceApi.ControlService;
import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.screenrecorder.storage.PermissionUtils;
import com.jalrito.screenrecorder.storage.StorageAccessHelper;
import com.jalrito.screenrecorder.view.FolderChooserDialog;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.log.ExitDialog;
import com.jalrito.utilscommon.prefs.SettingsStore;
import com.jalrito.utilscommon.view.ViewUtils;
import com.jalrito.utilscommon.kts.ui.RecommendAppActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the drawer's item listener, the theme colour callback and the folder picker
 * callback, so those dialogs and views report straight back to this activity.
 */
public class MainActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        ColorChooserDialog.ColorCallback, FolderChooserDialog.FileSelectionListener {

    /**
     * Built in onCreate and fed the result intent of request code 3 in onActivityResult.
     */
    public StorageAccessHelper storageHelper;

    /**
     * Set in onCreate, where it gets w() and the refreshPremiumUi callback; onDestroy calls l() on
     * it inside a try block.
     */
    private e.e.a.a adController;
    private NativeAdLoader nativeAdLoader;
    /**
     * Its icon shows the current recording state: a stop icon while recording, a camera icon
     * otherwise.
     */
    public FloatingActionButton recordFab;
    public InterstitialAdManager interstitialAdManager;
    public AdSessionManager adSessionManager;
    public CoordinatorLayout coordinatorLayout;

    private ViewPager viewPager;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    public RewardedAdController rewardedAdController;
    /**
     * Decides whether toggleRecording starts or stops. It is set by checkPermissionsAndStart,
     * toggleRecording, setRecordingState and onResume's service check.
     */
    private boolean recordingActive;
    /**
     * Kept from onCreateOptionsMenu so refreshPremiumUi can hide items later; it stays null until
     * the menu is first built.
     */
    private Menu optionsMenu;
    private MainPagerAdapter pagerAdapter;
    private MenuItem recommendItem;

    /**
     * Banner slot handed to BannerAdManager in onCreate; refreshPremiumUi empties and hides it.
     */
    private RelativeLayout adContainer;

    /**
     * Guards against registering the receiver twice or unregistering it when it is not registered.
     * Android throws IllegalArgumentException when a receiver that is not registered is
     * unregistered.
     */
    private boolean receiverRegistered = false;

    /**
     * Receives status broadcasts from the recording service while the activity is resumed. Started
     * and finished statuses flip the record button, paused is only logged, and an unmatched status
     * does nothing.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction() is not null-checked, so an intent without an action would throw here.
            // The filter registered in onResume only admits the status action.
            if (intent.getAction().equals(ServiceActions.actionStatusService)) {
                String status = intent.getStringExtra(ServiceActions.statusExtra);
                if ("STATUS_STARTED".equals(status)) {
                    // The record button shows its stop icon only once the service confirms it has
                    // started, not when the start is requested.
                    setRecordingState(true);
                } else if ("STATUS_PAUSED".equals(status)) {
                    DebugLog.debug(getClass().getSimpleName(), "STATUS_PAUSED");
                } else if ("STATUS_FINISHED".equals(status)) {
                    setRecordingState(false);
                    // getItem(1) goes through the adapter's cache, so it returns the live video
                    // list page when one exists. A failed cast or refresh is logged instead of
                    // crashing the receiver.
                    try {
                        VideoListFragment fragment =
                                (VideoListFragment) pagerAdapter.getItem(1);
                        fragment.refresh();
                    } catch (Exception e) {
                        MainApplication.logException(e);
                    }

                } else if (ServiceActions.warningAction.equals(status)) {
                    // Indefinite, so the warning stays on screen until the user taps OK; the
                    // action's empty listener only lets the tap dismiss it.
                    final Snackbar snack = Snackbar.make(coordinatorLayout, R.string.please_slow_down, Snackbar.LENGTH_INDEFINITE);
                    snack.setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    snack.show();
                } else if ("ERROR".equals(status)) {
                    // errors are not handled here
                }
            }
        }
    };

    private void openAbout() {
        Intent intent = new Intent(getApplicationContext(), About.class);
        startActivity(intent);
    }

    /**
     * Shown from the drawer, the options menu, and every tenth launch in onCreate. "Later" closes
     * the dialog and leaves the show flag set, so the periodic prompt comes back.
     */
    private void showGoPremiumDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.premium);
        builder.customView(R.layout.go_premium_dialog, true);
        builder.positiveText(android.R.string.ok);
        builder.negativeText(R.string.later);
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // Clearing this flag stops onCreate from showing the periodic prompt again.
                prefs.setShowDialogPremium(false);
                // Takes a fresh instance from e.e.a.a.f.a rather than the adController field, then
                // calls s with this activity.
                e.e.a.a adController = e.e.a.a.f.a(getApplication());
                adController.s(MainActivity.this);
            }
        });
        builder.show();

    }

    /**
     * Uses a market: URI; no handler check is made before startActivity.
     */
    private void openMarketPage() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=" + getPackageName()));
        startActivity(i);
    }

    private void openRecommendApp() {
        Intent i = new Intent(getApplicationContext(), RecommendAppActivity.class);
        startActivity(i);
    }

    private void openSettings() {

        Intent settings = new Intent(this, SettingActivity.class);
        startActivity(settings);
    }

    /**
     * Opens the system details page for this package, where the user can change its permissions.
     */
    private void openAppSettings() {
        final Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK opens the settings page in its own task rather than stacking it on this
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Clears the ad session first. On API 21 and later it also removes the task from recents;
     * older versions can only finish.
     */
    private void exitApp() {
        adSessionManager.clearSession();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Registered with adController in onCreate as a callback. Menu items are toggled only once the
     * menu exists. The banner slot is emptied and hidden on every call, whatever the premium flag
     * says.
     */
    private void refreshPremiumUi() {
        if (optionsMenu != null) {
            optionsMenu.findItem(R.id.go_premium).setVisible(!prefs.getPremium());
            optionsMenu.findItem(R.id.recommend).setVisible(!prefs.getPremium());
        }

        if (adContainer != null) {
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the flag and the button icon together. Callers that set recordingActive directly must
     * change the icon themselves.
     */
    private void setRecordingState(boolean active) {
        if (active) {
            recordingActive = true;
            recordFab.setImageResource(R.drawable.ic_stop_white_24dp);
        } else {
            recordingActive = false;
            recordFab.setImageResource(R.drawable.ic_videocam_white_24dp);
        }
    }

    /**
     * Any failure to build or start the share chooser is ignored.
     */
    private void shareApp() {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            String shareText = "https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
            i.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(i, getString(R.string.choose)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Each failed check returns early, and the matching callback calls this method again once
     * access is granted. Order: overlay access (API 23+, only when an overlay feature pref is on),
     * then runtime permissions, then popup access, then the capture grant. Example: camera pref
     * on, overlay granted, audio missing. The list holds only RECORD_AUDIO and CAMERA, request
     * code 4 is sent, and nothing records until onRequestPermissionsResult calls this again.
     */
    private void checkPermissionsAndStart() {
        if (Build.VERSION.SDK_INT >= 23) {
            // Each of these prefs puts something on screen over other apps, so overlay access is
            // needed only when at least one is on.
            if (prefs.getCameraCheck()
                    || prefs.getCountdownCheck()
                    || prefs.getLogoCheck()
                    || prefs.getTextCheck()
                    || prefs.getMagicButton()
                    || prefs.getRedBlinkingDot()
                    || prefs.getTimeRecording()) {
                if (!Settings.canDrawOverlays(this)) {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
                    builder.iconRes(R.mipmap.ic_launcher);
                    builder.title(R.string.app_name);
                    builder.content(R.string.dialog_content_pop_up_window);
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent myIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            // Request code 12345 is matched in onActivityResult, which rechecks
                            // overlay access and restarts this chain.
                            startActivityForResult(myIntent, 12345);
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

                    return;
                }
            }
            // If either storage permission is missing, both are requested together, WRITE before
            // READ. The order matters to the result handling for request code 1.
            List<String> permissionsNeeded = new ArrayList<String>();
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                permissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
            }

            // The camera is requested only when the camera overlay pref is on.
            if (prefs.getCameraCheck() && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.CAMERA);
            }

            if (permissionsNeeded.size() > 0) {
                String[] permissionsArray = new String[permissionsNeeded.size()];
                permissionsArray = permissionsNeeded.toArray(permissionsArray);
                // Request code 4 makes onRequestPermissionsResult either explain the denials or
                // restart this chain.
                requestPermissions(permissionsArray, 4);
                return;
            }
        }

        // Runs on every API level, after the API 23+ checks above have passed. The dialog sends
        // the user to the app's system settings page; the tutorial button only closes it.
        if (!PermissionUtils.isPopupPermissionGranted(this)) {

            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.iconRes(R.mipmap.ic_launcher);
            builder.title(R.string.app_name);
            builder.content(R.string.dialog_content_pop_up_window);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    openAppSettings();
                }
            });
            builder.positiveText(R.string.grant_permission);
            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                }
            });
            builder.neutralText(R.string.tutorial);
            builder.show();
            return;
        }

        // No stored projection intent means capture consent has not been given yet, so
        // ProjectManagerActivity is opened to get it. Otherwise the service is started directly.
        if (MainService.getInstance().getProjectionIntent() == null) {
            Intent intent = new Intent(this, ProjectManagerActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        } else {
            startService(new Intent(this, MainService.class));
            // Only the flag is set here. The icon changes when the service broadcasts
            // STATUS_STARTED.
            recordingActive = true;
        }

        // In minimal-interface mode the activity closes after starting, on both branches above, so
        // only the service or consent screen is left.
        if (prefs.getMinimalInterface()) {
            finish();
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Home needs no action, since this activity is home; it still falls through to close the
        // drawer.
        if (id == R.id.nav_home) {
        } else if (id == R.id.nav_edit_video) {
            // A null path starts the editor without a preselected video.
            openEditVideo(null);
        } else if (id == R.id.nav_setting) {
            openSettings();
        } else if (id == R.id.nav_recommend_app) {
            openRecommendApp();
        } else if (id == R.id.nav_go_premium) {
            showGoPremiumDialog();

        } else if (id == R.id.nav_rate_us) {
            openMarketPage();
        } else if (id == R.id.nav_share) {
            shareApp();
        } else if (id == R.id.nav_about) {
            openAbout();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        // Returning true marks the tapped item as selected in the drawer.
        return true;
    }

    /**
     * Compares each running service's class name with MainService. onResume uses the result to set
     * the button after a pause, during which status broadcasts were not received.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ((service.service.getClassName()).equals(MainService.class.getName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onFolderSelected(File folder) {
        // Stores the absolute path of the chosen folder as the video output folder in prefs.
        prefs.setVideoFolder(folder.getAbsolutePath());
    }

    /**
     * Starting goes through the whole permission chain. Stopping is a broadcast, and the button
     * and flag are reset at once without waiting for STATUS_FINISHED.
     */
    public void toggleRecording() {
        if (!recordingActive) {
            checkPermissionsAndStart();
        } else {
            DebugLog.debug("com.jalrito.screenrecorder", "stopservice");
            recordFab.setImageResource(R.drawable.ic_videocam_white_24dp);
            Intent in = new Intent();
            // The service is expected to listen for this action and read CONTROL_SERVICE to decide
            // what to do.
            in.setAction("main_service_api");
            in.putExtra("CONTROL_SERVICE", "STOP");
            sendBroadcast(in);
            recordingActive = false;
        }
    }

    /////////START ColorChooserDialog.ColorCallback//////////////
    @Override
    public void onColorSelection(ColorChooserDialog dialog, int selectedColor) {

        DebugLog.debug(toString(), "onColorSelection" + selectedColor);
        // Converts the picked colour into a theme index, which the theme manager then stores.
        int theme = themeManager.indexOfPrimaryColor(selectedColor);
        DebugLog.debug(toString(), "currentTheme" + theme);
        themeManager.setThemeIndex(theme);
        // The activity finishes, and SettingActivity is started with CLEAR_TASK and NEW_TASK so
        // the whole task is rebuilt under the new theme. The extra tells SettingActivity that the
        // task was cleared.
        finish();
        Intent i = new Intent(this, SettingActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("INTENT_CLEAR_ACTIVITY", true);
        startActivity(i);
    }

    @Override
    public void onColorChooserDismissed(ColorChooserDialog dialog) {
    }

    /////////END ColorChooserDialog.ColorCallback//////////////
    public void openEditVideo(String path) {

        Intent intent = new Intent(this, EditVideoActivity.class);
        intent.putExtra("VIDEO_PATH", path);
        startActivity(intent);
    }

    /**
     * Callback on result for request.
     *
     * @param requestCode Int: request code.
     * @param resultCode  Int: result code.
     * @param intent      intent: intent.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request codes: 3 is the storage helper's result, 125 may show an interstitial, and 12345
        // is the overlay permission screen. They are checked one by one, and only the 125 path can
        // return early.
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a successful result is passed on; a cancelled request is ignored.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            storageHelper.handleResultIntent(intent);
        }

        if (requestCode == 125) {
            // When the ad is due it is shown and a new ad session starts; return skips the overlay
            // check, which cannot apply to code 125 anyway.
            if (interstitialAdManager != null && interstitialAdManager.shouldShow(adSessionManager)) {
                interstitialAdManager.show();
                adSessionManager.startSession();
                return;
            }
        }
        if (requestCode == 12345 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Still no overlay access: a reminder is shown and the chain stops. Once granted, the
            // chain resumes where it left off.
            if (!Settings.canDrawOverlays(this)) {
                final Snackbar snack = Snackbar.make(coordinatorLayout, R.string.dialog_content_pop_up_window, Snackbar.LENGTH_INDEFINITE);
                snack.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                snack.show();
            } else {
                checkPermissionsAndStart();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The back button first closes an open drawer, and only then exits, hands off to the
        // control service, or shows an ad.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            // With control-on-back enabled, ControlService is started and this screen closes,
            // instead of showing the exit flow.
            if (prefs.getControlOnBack()) {
                Intent control = new Intent(this, ControlService.class);
                startService(control);
                finish();
            } else {
                if (interstitialAdManager != null && interstitialAdManager.shouldShow(adSessionManager)) {
                    // The exit dialog is deferred until the ad closes, so the dialog does not
                    // appear behind the ad.
                    interstitialAdManager.setListener(new InterstitialAdManager.InterstitialListener() {
                        @Override
                        public void onAdReady() {
                        }

                        @Override
                        public void onAdClosed() {
                            ExitDialog exitDialog = new ExitDialog(MainActivity.this);
                            exitDialog.setListener(() -> finishApp());
                            exitDialog.showRateOrExit();
                        }

                        // Does the same as exitApp: clears the session, then finishes and removes
                        // the task where the API allows it.
                        private void finishApp() {
                            adSessionManager.clearSession();
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                finishAndRemoveTask();
                            } else {
                                finish();
                            }
                        }
                    });
                    interstitialAdManager.show();
                    adSessionManager.startSession();
                } else {
                    // No ad is due, so the rate-or-exit dialog appears right away and its listener
                    // runs exitApp.
                    ExitDialog exitDialog = new ExitDialog(this);
                    exitDialog.setListener(() -> exitApp());
                    exitDialog.showRateOrExit();
                }
            }
        }
    }

    /**
     * onCreate.
     *
     * @param savedInstanceState Bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: layout and toolbar, prefs, ads, views, drawer, pager, then the
        // premium prompt and the storage request. The menu and navigation callbacks read prefs, so
        // prefs must exist before them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setupToolbar(getString(R.string.app_name));
        if (toolbar != null)
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        // prefs has to be set before any code below reads premium or pref flags.
        prefs = new SettingsStore(this);

        adSessionManager = new AdSessionManager(this);
        AdInitializer initializer =
                new AdInitializer(this,
                        "ca-app-pub-0000000000000000", "https://privacy.example/policy", "",
                        false, true);
        // Consent is asked for once per launch; the result is only logged, and only when the user
        // is in the EEA or the location is unknown.
        initializer.requestConsent(new BooleanConsentListener() {
            @Override
            public void onConsentResult(boolean isEEAorUnknown) {
                if (isEEAorUnknown) {
                    MainApplication.logAction("RequestLocationInEeaOrUnknown" + AdInitializer.helper.getLocationInfo(getApplicationContext()));
                }

            }
        });

        adController = e.e.a.a.f.a(getApplication());
        // w() is called, then refreshPremiumUi is registered through i().
        adController.w();
        adController.i(this::refreshPremiumUi);

        interstitialAdManager = new InterstitialAdManager(this);
        rewardedAdController = new RewardedAdController(this);
        coordinatorLayout = findViewById(R.id.coordinator);
        adContainer = findViewById(R.id.adContainer);
        // The banner manager is not kept in a field; refreshPremiumUi can still clear the slot it
        // fills.
        new BannerAdManager(this, adContainer).startBanner();
        storageHelper = new StorageAccessHelper(this);
        //floating button start recording
        recordFab = (FloatingActionButton) findViewById(R.id.fab);
        recordFab.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View view) {
                                             toggleRecording();
                                         }
                                     }
        );

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.setDrawerListener(drawerToggle);
        }
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        drawerToggle.syncState();
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            View headerView = navigationView.getHeaderView(0);
            // The header view is styled and opens the project URL when tapped; the launcher icon
            // is loaded into it with Glide.
            LinearLayout headerLayout = (LinearLayout) headerView.findViewById(R.id.headerLayout);
            if (headerLayout != null) {
                ViewUtils.applyHeaderStyle(this, headerLayout);
                headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(getString(R.string.project_url)));
                        startActivity(i);
                    }
                });
                Glide.with(MainActivity.this).load(R.mipmap.ic_launcher).into((ImageView) headerView.findViewById(R.id.imageViewApp));
            }

            FrameLayout adMenuBar = (FrameLayout) headerView.findViewById(R.id.adMenuBar);
            // obtainAd may return null when no small native ad is ready. In that case the header's
            // ad slot keeps its contents, and a failure while adding the ad view is logged.
            nativeAdLoader = AdFetcher.getInstance(getApplicationContext()).obtainAd(NativeAdLoader.AdStyle.MINI);
            if (nativeAdLoader != null) {
                adMenuBar.removeAllViews();
                try {
                    adMenuBar.addView(nativeAdLoader.showAd());
                } catch (Exception e) {
                    MainApplication.logException(e);
                }

            }
            navigationView.setNavigationItemSelectedListener(this);
        }

        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);

        // Page 0 holds the settings, page 1 the video list. Opening from a finished recording
        // selects page 1 (2 - 1).
        int countMainFragments = 2;

        String status = getIntent().getStringExtra(ServiceActions.statusExtra);
        if ("STATUS_FINISHED".equals(status)) {
            viewPager.setCurrentItem(countMainFragments - 1, true);
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tablayout);
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt is not null-checked; the two calls rely on the adapter always having two pages.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_settings_white_24dp);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_video_library_white_24dp);
        // The prompt appears on open counts divisible by 10 (0, 10, 20 and so on), only for
        // non-premium users who have not accepted it before.
        if (!prefs.getPremium() && prefs.getCountOpenApp() % 10 == 0 && prefs.getShowDialogPremium()) {
            showGoPremiumDialog();
        }

        // Storage access is requested at launch with code 1, separate from the recording chain's
        // code 4; both permissions are asked for if either one is missing.
        if (Build.VERSION.SDK_INT >= 23 && ((ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The menu is saved before it is inflated; the reference stays the same, so
        // refreshPremiumUi can find its items later.
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.main_menu, menu);
        if (menu != null) {
            this.recommendItem = menu.findItem(R.id.recommend);
            if (!prefs.getPremium()) {
                // The recommend item uses a custom action view, and a click on an action view does
                // not reach onOptionsItemSelected by itself. This listener passes the click on
                // with performIdentifierAction so the R.id.recommend case handles it.
                this.recommendItem.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        menu.performIdentifierAction(MainActivity.this.recommendItem.getItemId(), 0);
                    }
                });
            } else {
                this.recommendItem.setVisible(false);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each ad object is released if it was created. Teardown of adController is wrapped in a
        // try block so a failure there is logged and does not crash.
        if (interstitialAdManager != null) {
            interstitialAdManager.destroy();
        }
        if (rewardedAdController != null) {
            rewardedAdController.destroy();
        }

        if (nativeAdLoader != null) {
            nativeAdLoader.destroy();
        }

        if (adController != null) {
            try {
                adController.l();
            } catch (Exception e) {
                MainApplication.logException(e);
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        DebugLog.debug(getClass().getSimpleName(), "item.getItemId()" + menuItem.getItemId());

        // Returns true for each handled item; unknown ids, including the drawer toggle, go to the
        // superclass.
        switch (menuItem.getItemId()) {
            case R.id.action_settings: {
                openSettings();
                return true;
            }

            case R.id.action_about:
                openAbout();
                return true;
            case R.id.recommend:
                // The toolbar recommend item opens a recommended app through MediaUtils, unlike
                // the drawer entry, which opens RecommendAppActivity.
                MediaUtils.openRecommendedApp(this);
                return true;
            case R.id.help_feedback: {
                Intent intent = new Intent(getApplicationContext(), Help.class);
                startActivity(intent);
                return true;
            }
            case R.id.go_premium:
                showGoPremiumDialog();
                return true;
            case R.id.rate_us: {
                openMarketPage();
                return true;
            }

        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        DebugLog.debug(getClass().getSimpleName(), "onPause");
        super.onPause();
        if (interstitialAdManager != null) {
            interstitialAdManager.onPause();
        }
        // Status broadcasts stop here, and onResume re-reads the service state to make up for any
        // it missed.
        if (receiverRegistered) {
            unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            MenuItem goPremiumItem = menu.findItem(R.id.go_premium);
            if (goPremiumItem != null) {
                // Premium visibility is checked each time the menu is prepared. Rate-us is shown
                // only while MediaUtils judges the user eligible.
                goPremiumItem.setVisible(!prefs.getPremium());
            }
            MenuItem item = menu.findItem(R.id.rate_us);
            if (item != null) {
                item.setVisible(MediaUtils.isRatingEligible(prefs));
            }
        }
        return true;
    }

    /**
     * onRequestPermissionsResult.
     *
     * @param requestCode  int.
     * @param permissions  permissions.
     * @param grantResults grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 comes from the launch storage request, code 4 from checkPermissionsAndStart. Code
        // 2 shows a camera grant or denial toast; any other code goes to the superclass.
        switch (requestCode) {
            case 1: {
                // Only the first result is checked. WRITE is always requested first, so READ's
                // result is not looked at.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                } else {
                    // With the layout available, the Snackbar's OK button asks again. Without it,
                    // the problem is logged, a toast is shown, and the request is repeated at
                    // once.
                    if (coordinatorLayout != null) {
                        final Snackbar snack = Snackbar.make(coordinatorLayout, R.string.storage_permissions_need_access, Snackbar.LENGTH_INDEFINITE);
                        snack.setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                                }
                            }
                        });
                        snack.show();
                    } else {
                        MainApplication.logExceptionWithDetails(new Exception("onRequestPermissionsResult: getView() != null"), "GET_READ_WRITE_EXTERNAL_STORAGE : getView() != null", "");
                        if (Build.VERSION.SDK_INT >= 23) {
                            Toast.makeText(this, R.string.storage_permissions_need_access, Toast.LENGTH_LONG).show();
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                        }
                    }
                }
                break;

            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.camera_permission_granted, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.camera_permission_denied, Toast.LENGTH_SHORT).show();
                }
                break;

            }
            case 4: {
                // Every denied permission goes into the retry list, but the message is overwritten
                // for each one, so the last denial wins. Example: audio and camera both denied in
                // the order WRITE, READ, RECORD_AUDIO, CAMERA gives the camera message and a
                // two-item retry list.
                String snackBarMessage = null;
                final List<String> permissionsNeeded = new ArrayList<String>();
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        switch (permissions[i]) {
                            case Manifest.permission.RECORD_AUDIO:
                                snackBarMessage = getString(R.string.record_permissions_need_access);
                                permissionsNeeded.add(permissions[i]);
                                break;
                            case Manifest.permission.READ_EXTERNAL_STORAGE:
                                snackBarMessage = getString(R.string.storage_permissions_need_access);
                                permissionsNeeded.add(permissions[i]);
                                break;
                            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                                snackBarMessage = getString(R.string.storage_permissions_need_access);
                                permissionsNeeded.add(permissions[i]);
                                break;
                            case Manifest.permission.CAMERA:
                                permissionsNeeded.add(permissions[i]);
                                snackBarMessage = getString(R.string.camera_permissions_need_access);
                                break;

                            default:
                                break;
                        }
                    }
                }

                // A null message means nothing known was denied, so the recording chain runs again
                // from the top; otherwise the denied ones are requested again with the same code
                // 4.
                if (snackBarMessage != null) {
                    final String[] array = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
                    if (coordinatorLayout != null) {
                        Snackbar snackbar = Snackbar.make(coordinatorLayout,
                                snackBarMessage,
                                Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (Build.VERSION.SDK_INT >= 23) {
                                    // Only the denied permissions are asked for again, and the
                                    // result comes back through this same case.
                                    requestPermissions(array, 4);
                                }
                            }
                        });

                        snackbar.show();
                    } else {
                        MainApplication.logExceptionWithDetails(new Exception("onRequestPermissionsResult: getView() != null"), "GET_RECORD : getView() != null", "");
                        Toast.makeText(this, snackBarMessage, Toast.LENGTH_LONG).show();
                        if (Build.VERSION.SDK_INT >= 23) {
                            requestPermissions(array, 4);
                        }
                    }

                } else {
                    checkPermissionsAndStart();
                }
                break;

            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume() {
        DebugLog.debug(getClass().getSimpleName(), "onResume");
        super.onResume();
        if (interstitialAdManager != null) {
            // The interstitial is refreshed against the ad session first, then resumed.
            interstitialAdManager.refreshIfIdle(adSessionManager);
            interstitialAdManager.onResume();
        }
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(ServiceActions.actionStatusService);
            registerReceiver(statusReceiver, filter);
            receiverRegistered = true;
        }
        // Resets the record button from whether MainService is running, since broadcasts sent
        // while paused were missed.
        setRecordingState(isServiceRunning());
    }

    /**
     * Gives the pager two pages: settings at position 0 and the video list at position 1. It also
     * caches each page's fragment so the activity can reach the live instance through getItem.
     */
    private class MainPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps page position to fragment. Entries are added when pages are instantiated or
         * created, and dropped in destroyItem.
         */
        private final SparseArray<Fragment> fragmentCache = new SparseArray<>();
        private final String[] tabTitles;

        public MainPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            tabTitles = new String[]{context.getString(R.string.app_name), context.getString(R.string.video_recorder),};
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is dropped before the superclass detaches the fragment, so a later lookup
            // builds or restores a fresh one.
            if (fragmentCache.indexOfKey(position) >= 0) {
                fragmentCache.remove(position);
            }
            super.destroyItem(container, position, object);
        }

        @Override
        public int getCount() {
            // The page count is the number of titles, which is 2.
            return tabTitles.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass reuses the fragment the fragment manager restored under this page's
            // tag, or else asks getItem; the cache keeps whichever instance it returns.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Overwrites any entry created earlier by getFragment, so the cache holds the fragment
            // actually attached to the pager.
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            super.startUpdate(container);
        }

        @Override
        public Fragment getItem(int position) {
            DebugLog.debug("MainActivity", "position" + position);
            return getFragment(position);
        }

        /**
         * Returns the cached fragment when there is one. Otherwise it builds one for the position
         * and caches it, so repeated calls, like the receiver's refresh, return the same instance.
         */
        public Fragment getFragment(int position) {
            Fragment fragment = fragmentCache.get(position);
            if (fragment != null) {
                return fragment;
            }

            switch (position) {
                case 0:
                    fragment = new MainSettingFragment();
                    break;

                case 1:
                    fragment = new VideoListFragment();
                    break;

                // Any position other than 0 or 1 also gets a settings page; with a count of 2 the
                // pager never asks for one.
                default:
                    fragment = new MainSettingFragment();
            }

            fragmentCache.put(position, fragment);
            return fragment;
        }
    }

}
