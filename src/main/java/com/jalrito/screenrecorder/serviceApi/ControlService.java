/*
 * Runs a floating control head over other apps while the minimal-interface setting is on, so
 * recording can be started, stopped, paused or resumed without opening the app. onStartCommand
 * builds the head through startChatHeadView once overlay drawing is allowed, and otherwise stops
 * the service. Button taps never drive recording directly: they send "main_service_api" broadcasts
 * carrying a CONTROL_SERVICE command. Status broadcasts come back through statusReceiver, which
 * sets isRecording and then refreshes the header icon, the timer and the menu buttons. Touches,
 * menu toggles and those status updates all pass through reduceChatHead, which fades and shrinks
 * the idle head after a delay.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.jalrito.screenrecorder.DrawOverLaysActivity;
import com.jalrito.screenrecorder.MainActivity;
import com.jalrito.screenrecorder.ProjectManagerActivity;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.RequestPermissionActivity;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.screenrecorder.storage.PermissionUtils;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import jp.co.recruit_lifestyle.android.floatingview.FloatingView;
import jp.co.recruit_lifestyle.android.floatingview.a;
import jp.co.recruit_lifestyle.android.floatingview.b;

/**
 * Started, never bound (onBind returns null); callback f calls stopSelf, and onDestroy then
 * removes the head, cancels pending fades and unregisters the receiver.
 */
public class ControlService extends Service {

    private SettingsStore appSettings;
    /**
     * Null until startChatHeadView builds the head and again after releaseFloatingView;
     * setMenuState and updateHeaderIcon return early while it is null.
     */
    private FloatingControlView floatingMenu;
    private ConstraintLayout headerView;
    private RelativeLayout subMenuLayout;

    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    /**
     * startChatHeadView builds a new head only while this is null, and releaseFloatingView sets it
     * back to null.
     */
    private b floatingViewManager;

    private DisplayMetrics displayMetrics;
    private AlphaAnimation fadeAnimation;
    /**
     * Holds the pending fade posted by reduceChatHead; each reduce replaces it, and
     * cancelAnimations drops its queued runnables.
     */
    private Handler handler;

    private ImageView headerIcon;
    private TextView timeText;
    private ImageView subMenuIcon1;
    private ImageView subMenuIcon2;
    private ImageView subMenuIcon3;

    /**
     * Set true only by STATUS_STARTED and false by STATUS_PAUSED or STATUS_FINISHED, so it is
     * false while paused; that is what makes button 2 show play and send RESUME.
     */
    private boolean isRecording;
    private boolean isReduced;

    /**
     * Index 0 is the idle head icon, 1 the close icon shown while the menu is open, 2 a
     * transparent color used as the head icon while recording, when the timer text is visible
     * instead.
     */
    int[] iconIds = new int[]{R.drawable.ic_videocam_white_24dp, R.drawable.ic_clear_white_24dp, R.color.transparent};

    /**
     * true fits the buttons to recording (stop, pause or resume, draw); false fits them to idle
     * (start, settings, library). Listeners are replaced on every call. Icon 2 uses isRecording as
     * it is at call time, so set isRecording before calling. Before the head is built it does
     * nothing.
     */
    private void setMenuState(boolean forRecording) {
        // The sub-menu icons are looked up just before the first call in startChatHeadView, so a
        // non-null floatingMenu means they are set too.
        if (floatingMenu == null)
            return;
        if (forRecording) {
            subMenuIcon1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_stop_white_24dp));
            subMenuIcon1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DebugLog.verbose(getClass().getSimpleName(), "onclick1");
                    // setPackage limits delivery to receivers inside this app.
                    Intent i = new Intent();
                    i.setAction("main_service_api");
                    i.putExtra("CONTROL_SERVICE", "STOP");
                    i.setPackage(getPackageName());
                    sendBroadcast(i);

                    // Collapses an open menu so the head goes back to its icon after the tap.
                    if (floatingMenu.isMenuExpanded()) {
                        toggleMenu();
                    }
                    // When MainService is no longer running, the buttons are switched back to idle
                    // here rather than waiting for a status broadcast.
                    if (!isMainServiceRunning()) {
                        setMenuState(false);
                    }
                }
            });
            // The icon is chosen from isRecording at call time: pause while recording, play while
            // paused.
            subMenuIcon2.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), isRecording ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp));
            subMenuIcon2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DebugLog.verbose(getClass().getSimpleName(), "onclick2");
                    // isRecording is read when the runnable fires 300 ms later, not at the tap.
                    // Example: a tap while recording sends PAUSE, unless a STATUS_PAUSED arrives
                    // in those 300 ms, in which case RESUME is sent.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            Intent i = new Intent();
                            i.setAction("main_service_api");
                            i.putExtra("CONTROL_SERVICE", isRecording ? "PAUSE" : "RESUME");
                            i.setPackage(getPackageName());
                            sendBroadcast(i);
                        }
                    }, 300);

                    if (floatingMenu.isMenuExpanded()) {
                        toggleMenu();
                    }
                    if (!isMainServiceRunning()) {
                        setMenuState(false);
                    }
                }
            });
            subMenuIcon3.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_brush_white_24dp));
            subMenuIcon3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DebugLog.verbose(getClass().getSimpleName(), "onclick3");
                    Intent i = new Intent();
                    i.setAction("main_service_api");
                    i.putExtra("CONTROL_SERVICE", "DRAW");
                    i.setPackage(getPackageName());
                    sendBroadcast(i);

                    if (floatingMenu.isMenuExpanded()) {
                        toggleMenu();
                    }
                    if (!isMainServiceRunning()) {
                        setMenuState(false);
                    }
                }
            });
        } else {
            // The idle start button goes through launchMainScreen, so every permission gate there
            // runs before any recording starts.
            subMenuIcon1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_videocam_white_24dp));
            subMenuIcon1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DebugLog.verbose(getClass().getSimpleName(), "onclick1 false");
                    launchMainScreen();
                    if (floatingMenu.isMenuExpanded()) {
                        toggleMenu();
                    }
                }
            });
            subMenuIcon2.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_settings_white_24dp));
            subMenuIcon2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DebugLog.verbose(getClass().getSimpleName(), "onclick2 false");
                    // NEW_TASK is required to start an activity from a service context; CLEAR_TASK
                    // together with it replaces any existing task with a fresh MainActivity.
                    Intent startIntent = new Intent(ControlService.this, MainActivity.class);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(startIntent);
                    if (floatingMenu.isMenuExpanded()) {
                        toggleMenu();
                    }
                }
            });
            subMenuIcon3.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_video_library_white_24dp));
            subMenuIcon3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    DebugLog.verbose(getClass().getSimpleName(), "onclick3 false");
                    Intent startIntent = new Intent(ControlService.this, MainActivity.class);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // Same launch as the settings button except for the STATUS_FINISHED status
                    // extra.
                    startIntent.putExtra(ServiceActions.statusExtra, "STATUS_FINISHED");
                    startActivity(startIntent);
                    if (floatingMenu.isMenuExpanded()) {
                        toggleMenu();
                    }
                }
            });
        }
    }

    /**
     * Releases the manager first (through m) and then takes the control view off the window; both
     * fields end null, so a later startChatHeadView call can build a new head.
     */
    private void releaseFloatingView() {
        if (this.floatingViewManager != null) {
            this.floatingViewManager.m();
            this.floatingViewManager = null;
        }

        if (this.floatingMenu != null) {
            this.floatingMenu.removeFromWindow();
            this.floatingMenu = null;
        }
    }

    /**
     * Same choice as iconIds index 2 or 0: transparent while recording, the camera icon otherwise.
     */
    private Drawable getHeaderIcon() {
        return getDrawable(isRecording ? iconIds[2] : iconIds[0]);
    }

    /**
     * Opens this package's system details page; NEW_TASK is needed because the caller is a
     * service.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void setFloatingViewStyle() {
        this.floatingViewManager.s(1);
    }

    /**
     * Fixed values are written first; the position comes either from the last saved drag position
     * or from the ratio settings. When neither applies, c and d keep whatever new b.c_2() gave
     * them.
     */
    private b.c_2 createFloatingConfig(DisplayMetrics metrics) {
        b.c_2 config = new b.c_2();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        config.j = false;
        config.k = false;
        config.a = 1.0f;
        config.b = 10;
        config.g = 5;
        // Physics defaults to on when the setting was never stored.
        config.h = sharedPref.getBoolean("settings_use_physics", true);
        // Saving the last position defaults to on; a missing saved key falls back to the current
        // value of c or d.
        if (sharedPref.getBoolean("settings_save_last_position", true)) {
            config.c = sharedPref.getInt("last_position_x", config.c);
            config.d = sharedPref.getInt("last_position_y", config.d);
        } else {
            String xRatioStr = sharedPref.getString("settings_init_x", "");
            String yRatioStr = sharedPref.getString("settings_init_y", "");
            // Both ratios must be non-empty; a non-numeric string makes Float.parseFloat throw
            // NumberFormatException, which nothing here catches.
            if (!(TextUtils.isEmpty(xRatioStr) || TextUtils.isEmpty(yRatioStr))) {
                // Initial position is stored as screen ratios, shifted back by the head's size
                int size = (int) (48.0f + 8.0f * metrics.density);
                // Example: width 1080 and density 2 give size 48 + 16 = 64, so ratio 0.5 yields x
                // = 540 - 64 = 476.
                config.c = (int) (metrics.widthPixels * Float.parseFloat(xRatioStr) - size);
                config.d = (int) (metrics.heightPixels * Float.parseFloat(yRatioStr) - size);
            }
        }
        config.i = sharedPref.getBoolean("settings_animation", config.i);
        config.i = false;
        return config;
    }

    /**
     * Removes the layout from the window manager and clears the field, so a second call does
     * nothing.
     */
    private void removeSubMenu() {
        if (subMenuLayout != null) {
            this.windowManager.removeView(subMenuLayout);
            subMenuLayout = null;
        }
    }

    /**
     * Drops every queued runnable on the handler (including a pending fade) but keeps the handler
     * itself, then cancels and clears fadeAnimation.
     */
    private void cancelAnimations() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
            fadeAnimation = null;
        }
    }

    /**
     * Builds the head only once per manager; a call while one already exists just logs an
     * exception. The header is inflated and the menu views are found before setMenuState runs,
     * because setMenuState dereferences them.
     */
    private void startChatHeadView() {
        if (this.floatingViewManager == null) {
            this.headerView = (ConstraintLayout) this.layoutInflater.inflate(R.layout.header_service, null);
            this.timeText = this.headerView.findViewById(R.id.header_time);
            this.headerIcon = this.headerView.findViewById(R.id.header_icon);
            this.floatingMenu = new FloatingControlView(this);
            // Tapping the control view's root toggles the menu; any exception is logged so a
            // failed toggle does not crash the service.
            this.floatingMenu.getRootLayout().setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.v(getClass().getSimpleName(), "onCLick");
                    try {
                        toggleMenu();
                    } catch (Exception e) {
                        Log.d(getClass().getSimpleName(), e.getMessage());
                    }
                }
            });
            subMenuIcon1 = floatingMenu.getMenuLayout().findViewById(R.id.subMenu1);
            subMenuIcon2 = floatingMenu.getMenuLayout().findViewById(R.id.subMenu2);
            subMenuIcon3 = floatingMenu.getMenuLayout().findViewById(R.id.subMenu3);

            // With MainService already running, the buttons start in recording mode and GET_STATUS
            // is broadcast; until a status broadcast arrives, isRecording is still false, so
            // button 2 shows play.
            if (isMainServiceRunning()) {
                setMenuState(true);
                Intent i = new Intent();
                i.setAction("main_service_api");
                i.putExtra("CONTROL_SERVICE", "GET_STATUS");
                i.setPackage(getPackageName());
                sendBroadcast(i);
            } else {
                setMenuState(false);
            }

            final b.c_2 config = createFloatingConfig(this.displayMetrics);
            this.floatingViewManager = new b(this, new a() {
                public void a() {
                    toggleMenu();
                }

                // Saves the reported position for the next build and for reduceChatHead's pivot
                // choice, then passes the head's centre to the menu with y measured against the
                // parent height. Example: parent 1920, lastY 200, head height 100 gives 1920 - 200
                // - 50 = 1670.
                public void b(FloatingView floatingView, int lastX, int lastY) {
                    DebugLog.verbose(getClass().getSimpleName(), "onFinished" + lastX + "x" + lastY);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ControlService.this).edit();
                    editor.putInt("last_position_x", lastX);
                    editor.putInt("last_position_y", lastY);
                    // apply writes asynchronously; later reads in this process already see the new
                    // values.
                    editor.apply();
                    floatingMenu.updateMenuPosition(lastX + (floatingView.getWidth() / 2), (floatingView.getViewParentHeight() - lastY) - (floatingView.getHeight() / 2), floatingView.getViewParentWidth(), floatingView.getViewParentHeight(), floatingView.getWidth(), floatingView.getHeight());
                }

                public void e(boolean dragging, int x, int y) {
                }

                public void c() {
                }

                // Touching restores the head; releasing fades it again unless the menu is open.
                public void d(MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            reduceChatHead(false);
                            return;
                        case MotionEvent.ACTION_UP:
                            if (!floatingMenu.isMenuExpanded()) {
                                reduceChatHead(true);
                                return;
                            }
                            return;
                        default:
                            return;
                    }
                }

                public void g() {
                }

                // stopSelf leads to onDestroy, which performs the teardown.
                public void f() {
                    DebugLog.error(getClass().getSimpleName(), "onFinishFloatingView");
                    stopSelf();
                }
            }, config);
            this.floatingViewManager.t(R.drawable.ic_clear_white_24dp);

            Bitmap img = ((BitmapDrawable) ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_trash_action)).getBitmap();
            // Scales the trash bitmap to 64 dp square using system density. Example: density 2.75
            // gives 176 by 176 pixels.
            BitmapDrawable trash = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(img, (int) (64 * Resources.getSystem().getDisplayMetrics().density), (int) (64 * Resources.getSystem().getDisplayMetrics().density), true));
            this.floatingViewManager.p(trash);

            this.setFloatingViewStyle();
            this.floatingViewManager.j(this.headerView);
            // Schedules the first fade only while the menu is collapsed.
            if (!floatingMenu.isMenuExpanded()) {
                reduceChatHead(true);
            }
        } else {
            MainApplication.logException(new Exception("startChatHeadView"));
        }
    }

    /**
     * Runs a chain of gates in order: overlays needed by enabled features, storage/audio/camera
     * permissions, overlay permission, then the projection intent. Each failing gate opens the
     * screen that resolves it and returns, and only when all of them pass is recording started.
     */
    private void launchMainScreen() {
        // Overlay drawing is demanded only when at least one overlay-based feature setting is on;
        // below Android M there is no runtime check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (appSettings.getCameraCheck() || appSettings.getCountdownCheck() || appSettings.getLogoCheck() || appSettings.getTextCheck() ||
                        appSettings.getMagicButton() || appSettings.getRedBlinkingDot() || appSettings.getTimeRecording()) && !Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(this, DrawOverLaysActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> requiredPermissions = new ArrayList<>();
            // Both storage permissions are requested together when either is missing; audio is
            // always needed, camera only when the camera setting is on. Example: camera on and
            // only camera missing gives a one-entry array.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                requiredPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
            }

            if (appSettings.getCameraCheck() && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(Manifest.permission.CAMERA);
            }

            if (requiredPermissions.size() > 0) {
                String[] permissions = new String[requiredPermissions.size()];
                permissions = requiredPermissions.toArray(permissions);
                Intent startIntent = new Intent(this, RequestPermissionActivity.class);
                startIntent.putExtra("PERMISSIONS", permissions);
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(startIntent);
                return;
            }
        }

        // The positive button opens the app's details settings page; the neutral button's callback
        // is empty.
        if (!PermissionUtils.hasOverlayPermission(this)) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.iconRes(R.mipmap.ic_launcher);
            builder.title(R.string.app_name);
            builder.content(R.string.dialog_content_pop_up_window);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    openAppSettings();
                }
            });
            builder.positiveText(R.string.grant_permission);
            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                public void onClick(MaterialDialog dialog, DialogAction which) {
                }
            });
            builder.neutralText(R.string.tutorial);
            builder.show();
            return;
        }

        // With no stored projection intent, ProjectManagerActivity is opened first; otherwise
        // MainService is started directly.
        if (MainService.getInstance().getProjectionIntent() == null) {
            Intent startIntent = new Intent(this, ProjectManagerActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(startIntent);
        } else {
            Intent intent = new Intent(this, MainService.class);
            startService(intent);
        }
    }

    /**
     * Queries the system's running services on each call and matches MainService by class name;
     * the button handlers call it after every recording-mode tap.
     */
    public boolean isMainServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MainService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public void onCreate() {
        super.onCreate();
        DebugLog.verbose("com.jalrito.screenrecorder", "CreateService");
        this.appSettings = new SettingsStore(getApplicationContext());
        this.windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        this.layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.displayMetrics = new DisplayMetrics();
        // Screen metrics are read once here and later used by createFloatingConfig and by
        // reduceChatHead's left-or-right choice.
        this.windowManager.getDefaultDisplay().getMetrics(this.displayMetrics);
        IntentFilter listFilter = new IntentFilter();
        listFilter.addAction(ServiceActions.actionStatusService);
        // Registered as not exported, so only broadcasts sent from inside the app reach
        // statusReceiver.
        ContextCompat.registerReceiver(this, this.statusReceiver, listFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * The sub-menu and pending fades are handled before the try; inside it, a failure in one step
     * logs the exception and skips the steps after it, including unregistering the receiver.
     */
    public void onDestroy() {
        super.onDestroy();
        removeSubMenu();
        cancelAnimations();
        try {
            releaseFloatingView();
            stopForeground(true);
            unregisterReceiver(this.statusReceiver);
        } catch (Exception ex) {
            MainApplication.logException(ex);
        }
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * START_STICKY is returned even on the paths that call stopSelf.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (appSettings.getMinimalInterface()) {
            // Below Android M, overlay permission needs no runtime check, so the head is built at
            // once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this.getApplicationContext())) {
                startChatHeadView();
            } else {
                Intent i = new Intent(this, DrawOverLaysActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                stopSelf();
            }
        } else {
            stopSelf();
        }
        return START_STICKY;
    }

    /**
     * true schedules a fade to 50% alpha and 75% scale that starts after 2000 ms, lasts 1000 ms
     * and stays applied through fillAfter; false cancels a pending fade and restores the view at
     * once.
     */
    public void reduceChatHead(final boolean reduce) {
        DebugLog.verbose(getClass().getSimpleName(), "reduceChatHead" + reduce);
        this.isReduced = reduce;
        if (reduce) {
            // Replacing the handler drops an earlier pending fade. Example: two releases 1 s apart
            // give one fade, 2 s after the second.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }

            // After a short delay, fade the head and shrink it towards its screen edge
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.5f);
                        fadeOut.setDuration(1000);
                        fadeOut.setStartOffset(0);
                        fadeOut.setFillAfter(true);
                        // When the saved x lies left of the screen middle the pivot is x 0 (the
                        // view's left side), otherwise 1.0 (its right side); both pivots are
                        // RELATIVE_TO_SELF. Example: width 1080, saved x 300, 540 > 300 gives
                        // pivot 0.
                        boolean onLeftHalf = displayMetrics.widthPixels / 2 > PreferenceManager.getDefaultSharedPreferences(ControlService.this).getInt("last_position_x", 0);
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.75f, 1.0f, 0.75f, Animation.RELATIVE_TO_SELF, onLeftHalf ? 0 : 1, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimation.setFillAfter(true);
                        scaleAnimation.setDuration(1000);
                        scaleAnimation.setStartOffset(0);
                        AnimationSet animationSet = new AnimationSet(true);
                        animationSet.setFillAfter(true);
                        animationSet.addAnimation(fadeOut);
                        animationSet.addAnimation(scaleAnimation);

                        // headerView can already be gone when the service stops, so any failure is
                        // caught and logged.
                        headerView.startAnimation(animationSet);
                    } catch (Exception ex) {
                        MainApplication.logException(new Exception("Normal when service stop"));
                    }
                }
            }, 2000);
            return;
        }
        cancelAnimations();
        // clearAnimation removes the fill-after state of an applied fade, and the property setters
        // reset any alpha or scale left on the view.
        this.headerView.clearAnimation();
        this.headerView.setAlpha(1.0f);
        this.headerView.setScaleX(1.0f);
        this.headerView.setScaleY(1.0f);
    }

    public void toggleMenu() {
        // The branch sees the state before floatingMenu.expandMenu() at the end. Collapsing
        // cross-fades from the close icon back to the head icon after 200 ms; expanding shows the
        // close icon, restores full size and hides the timer.
        if (floatingMenu.isMenuExpanded()) {
            // Layer order decides the final image: the close icon fades into the head icon, which
            // is the transparent one while recording.
            headerIcon.setImageDrawable(new TransitionDrawable(new Drawable[]{getDrawable(iconIds[1]), getHeaderIcon()}));
            headerIcon.postDelayed(new Runnable() {
                public void run() {
                    ((TransitionDrawable) headerIcon.getDrawable()).setCrossFadeEnabled(true);
                    ((TransitionDrawable) headerIcon.getDrawable()).startTransition(100);
                    // The timer comes back only after the cross-fade starts, and only while
                    // recording.
                    if (timeText != null) {
                        timeText.setVisibility(isRecording ? View.VISIBLE : View.GONE);
                    }
                }
            }, 200);
        } else {
            headerIcon.setImageDrawable(new TransitionDrawable(new Drawable[]{getHeaderIcon(), getDrawable(iconIds[1])}));
            ((TransitionDrawable) headerIcon.getDrawable()).setCrossFadeEnabled(true);
            ((TransitionDrawable) headerIcon.getDrawable()).startTransition(200);
            // Cancels any pending fade so the head stays at full size while the menu is open.
            reduceChatHead(false);
            if (timeText != null) {
                timeText.setVisibility(View.GONE);
            }
        }
        floatingMenu.expandMenu();
    }

    /**
     * A transition of duration 0 jumps straight to the second layer. Collapsed, that is the head
     * icon for the current isRecording, with the timer shown only while recording; expanded, it is
     * the close icon with the timer hidden.
     */
    public void updateHeaderIcon() {
        if (floatingMenu == null)
            return;
        if (!floatingMenu.isMenuExpanded()) {
            headerIcon.setImageDrawable(new TransitionDrawable(new Drawable[]{getDrawable(iconIds[1]), getDrawable(isRecording ? iconIds[2] : iconIds[0])}));
            ((TransitionDrawable) headerIcon.getDrawable()).setCrossFadeEnabled(true);
            ((TransitionDrawable) headerIcon.getDrawable()).startTransition(0);
            if (timeText != null) {
                timeText.setVisibility(isRecording ? View.VISIBLE : View.GONE);
            }
        } else {
            headerIcon.setImageDrawable(new TransitionDrawable(new Drawable[]{getDrawable(isRecording ? iconIds[2] : iconIds[0]), getDrawable(iconIds[1])}));
            ((TransitionDrawable) headerIcon.getDrawable()).setCrossFadeEnabled(true);
            ((TransitionDrawable) headerIcon.getDrawable()).startTransition(0);
            if (timeText != null) {
                timeText.setVisibility(View.GONE);
            }
        }
    }

    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ServiceActions.actionStatusService)) {
                String status = intent.getStringExtra(ServiceActions.statusExtra);
                DebugLog.verbose(getClass().getSimpleName(), status);
                // The head's views are null until it is built, so header and menu updates are
                // skipped before then.
                if ("STATUS_STARTED".equals(status)) {
                    // isRecording is set before updateHeaderIcon and setMenuState, because both
                    // read it; button 2 then shows pause.
                    isRecording = true;
                    if (timeText != null) {
                        updateHeaderIcon();
                        // The timer restarts from zero for each new recording.
                        timeText.setText(MediaUtils.formatMinutesSeconds(0L));
                    }
                    setMenuState(true);
                } else if ("STATUS_PAUSED".equals(status)) {
                    DebugLog.verbose(getClass().getSimpleName(), "STATUS_PAUSED");
                    // Paused keeps the recording buttons, but with isRecording false button 2
                    // shows play and sends RESUME, and a collapsed head hides the timer.
                    isRecording = false;
                    updateHeaderIcon();
                    setMenuState(true);
                } else if ("STATUS_FINISHED".equals(status)) {
                    isRecording = false;
                    // Finishing returns the buttons to the idle start, settings and library
                    // actions.
                    setMenuState(false);
                    updateHeaderIcon();
                    if (timeText != null) {
                        timeText.setText(MediaUtils.formatMinutesSeconds(0L));
                    }
                } else if ("STATUS_PROGRESS".equals(status)) {
                    if (timeText != null) {
                        // TIME is multiplied by 1000 before formatting, so a TIME of 75 becomes
                        // 75000; a missing extra shows zero.
                        timeText.setText(MediaUtils.formatMinutesSeconds(intent.getLongExtra("TIME", 0L) * 1000));
                    }
                } else if (ServiceActions.startAction.equals(status)) {
                    // Runs the same gate chain as the idle start button.
                    launchMainScreen();
                }
            }
        }
    };
}
