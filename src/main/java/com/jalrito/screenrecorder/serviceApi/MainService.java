/*
 * Runs screen recording as a foreground service. It starts from an intent that carries a
 * screen-capture grant, draws floating overlays through WindowManager, and records the screen in
 * one of two modes. With useMuxer set, BaseScreenRecorder records from the MediaProjection and
 * reports elapsed seconds back. Otherwise a MediaRecorder is fed by a VirtualDisplay; each pause
 * closes the file, so a resume writes a new numbered segment that SaveFileTask receives on a
 * single-thread executor. Control arrives through onStartCommand, through main_service_api
 * broadcasts from the notification buttons and elsewhere, and through taps on the overlays; each
 * state change re-broadcasts a status and rebuilds the foreground notification. On destroy the
 * overlays, recorder and projection are torn down, queued segment work is awaited, and the
 * finished file is published.
 */
package com.jalrito.screenrecorder.serviceApi;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.jalrito.screenrecorder.DrawOverLaysActivity;
import com.jalrito.screenrecorder.EditVideoActivity;
import com.jalrito.screenrecorder.ErrorActivity;
import com.jalrito.screenrecorder.MainActivity;
import com.jalrito.screenrecorder.ProjectManagerActivity;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.ShowVideoEdited;
import com.jalrito.screenrecorder.model.VideoRecord;
import com.jalrito.screenrecorder.storage.FileUtils;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.screenrecorder.storage.SizeUtils;
import com.jalrito.screenrecorder.tool.GestureHandler;
import com.jalrito.screenrecorder.tool.ShakeDetector;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;
import com.jalrito.utilscommon.view.ViewUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import async.BackgroundTask;
import async.TaskRunner;
import async.TaskRunners;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MainService extends Service {

    private static final SparseIntArray rotationMap = new SparseIntArray();
    private static MainService instance = null;
    /**
     * Created only when stop-on-shake is enabled; it stays non-null until dismissShakeDetector
     * unregisters it and clears the field.
     */
    private ShakeDetector shakeDetector;
    private WindowManager windowManager;
    private LayoutInflater layoutInflater;
    /**
     * Fetched lazily by getProjectionManager and then reused.
     */
    private MediaProjectionManager projectionManager;
    private WindowManager.LayoutParams redDotParams;

    /**
     * Static and set in onCreate from the default display metrics; it is passed as the density to
     * both the virtual display and BaseScreenRecorder.
     */
    private static int densityDpi;
    /**
     * Output frame size in pixels. These defaults hold until parseResolution reads a WxH setting,
     * and a failed parse keeps whatever values were there before.
     */
    private int videoWidth = 720;
    private int videoHeight = 1280;
    /**
     * Screen size captured in onCreate; the overlay code only uses the smaller of the two, which
     * doesn't change with rotation.
     */
    private int screenHeightPx;
    private int screenWidthPx;
    private DisplayMetrics displayMetrics;

    /**
     * Each overlay keeps its layout and LayoutParams. A null layout means the overlay is not
     * attached: the setup methods use that to choose between addView and updateViewLayout, and the
     * remove methods use it as their guard.
     */
    private RelativeLayout logoLayout;
    private WindowManager.LayoutParams logoParams;
    private RelativeLayout bannerLayout;
    private WindowManager.LayoutParams bannerParams;
    private RelativeLayout cameraLayout;
    private WindowManager.LayoutParams cameraParams;
    private RelativeLayout redDotLayout;
    private ImageView redDotImage;
    private RelativeLayout timerLayout;
    private TextView timerText;
    /**
     * Handler and runnable of the one-second ticker used only in non-muxer mode; both are null
     * when no ticker runs.
     */
    private Handler timerHandler;
    private Runnable timerRunnable;
    private WindowManager.LayoutParams timerParams;
    private RelativeLayout countDownLayout;
    private RelativeLayout magicButtonLayout;
    private WindowManager.LayoutParams magicButtonParams;
    private RelativeLayout pencilLayout;
    private WindowManager.LayoutParams pencilParams;
    private RelativeLayout pencilControlLayout;
    private WindowManager.LayoutParams pencilControlParams;

    /**
     * True when the last start intent, or the last main_service_api broadcast that reached the
     * preview check, had mode=preview; overlays are then shown without a recorder.
     */
    private boolean previewMode;

    /**
     * Either LANDSCAPE or PORTRAIT, set by updateOrientation; it selects which of the two stored
     * position sets every overlay reads and writes.
     */
    private String orientation;
    private ScreenDrawController pencilController;
    private CameraController cameraController;
    private SettingsStore settings;
    private Handler countDownHandler;
    private Runnable countDownRunnable;
    private final IBinder binder = new LocalBinder();
    /**
     * Supported WxH strings computed in onCreate; initRecorder scans them in list order when it
     * needs a smaller fallback resolution.
     */
    private List<String> resolutionCandidates;

    /**
     * Muxer-mode recorder; stopRecording sets it back to null, so a null value means no muxer
     * recording is in progress.
     */
    private BaseScreenRecorder videoRecorder;
    /**
     * Reset when a recorder starts; sendSuccessNotification measures from it to judge an empty
     * result file.
     */
    private long startTimeMillis;

    /**
     * True between a successful start or resume and the next pause or stop, as set by
     * setRecordingState. The ticker, the notification buttons, the overlay taps and GET_STATUS all
     * branch on it.
     */
    private boolean recording = false;
    /**
     * Set in onStartCommand and cleared in onDestroy; resumeRecording does nothing while it is
     * false.
     */
    private boolean serviceRunning = false;

    /**
     * Chosen per recording in startScreenRecord, where recording mode 0 means true; the default
     * applies only before the first start.
     */
    private boolean useMuxer = true;

    private VirtualDisplay virtualDisplay;
    private MediaRecorder mediaRecorder;
    /**
     * Number of the file being written in non-muxer mode. It is 0 for the main file; each pause
     * raises it, and initRecorder writes to base plus index plus .mp4 once it is above 0. Example:
     * start writes base.mp4, the first pause makes it 1, a resume writes base1.mp4, the second
     * pause makes it 2.
     */
    private int segmentIndex = 0;

    /**
     * Static, so a projection obtained by one instance is seen by any other; getMediaProjection
     * builds it and destroyMediaProjection clears it.
     */
    private static MediaProjection mediaProjection;

    static {
        rotationMap.append(0, 90);
        rotationMap.append(1, 0);
        rotationMap.append(2, 270);
        rotationMap.append(3, 180);
    }

    /**
     * Looks the manager up once and keeps it in projectionManager for later calls.
     */
    public MediaProjectionManager getProjectionManager() {
        if (projectionManager == null) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        }

        return projectionManager;
    }

    /**
     * Created on the first pause that has a segment to hand off. A pool of one thread runs the
     * SaveFileTask jobs one at a time in submission order, and onDestroy waits for all of them
     * before finishOutputFile.
     */
    private ExecutorService executor;

    /**
     * Publishes the finished recording at getOutputPath(). When prepareOutputFileBase had to fall
     * back to an app folder (savedToExternal), a background task first copies the file, under the
     * same name, into the configured video folder and deletes the original only if the copy
     * succeeded. The broadcast, media scanner call and success notification then use the copied
     * path, and a failed copy opens ErrorActivity instead. Without the fallback the same three
     * steps run at once on the original path.
     */
    private void finishOutputFile() {
        if (savedToExternal) {
            TaskRunner taskRunner = TaskRunners.create();
            taskRunner.prepare();
            taskRunner.execute(new BackgroundTask<String>() {
                @Override
                protected String doInBackground() {

                    File outFile = new File(getOutputPath());
                    // The target keeps the recording's file name but sits in the configured video
                    // folder.
                    File copyFail = new File(settings.getVideoFolder() + File.separator + outFile.getName());

                    DebugLog.verbose("com.jalrito.screenrecorder", "SDCARD MOVE" + outFile);

                    // The source is deleted only after a successful copy, so a failed copy leaves
                    // the recording where it was written.
                    boolean isCopy = FileUtils.copyFile(outFile, copyFail, getApplicationContext());
                    if (isCopy)
                        FileUtils.deleteFile(outFile, getApplicationContext());
                    // Null tells onPostExecute that the copy failed.
                    return isCopy ? copyFail.getAbsolutePath() : null;
                }

                @Override
                protected void onPostExecute(String result) {
                    // Receives the copied path, or null, from doInBackground.
                    if (result != null) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(ServiceActions.actionStatusService);
                            // Listeners learn the final location from VIDEO_PATH, which here is
                            // the copied path rather than getOutputPath().
                            intent.putExtra(ServiceActions.statusExtra, "STATUS_FINISHED");
                            intent.putExtra("VIDEO_PATH", result);
                            sendBroadcast(intent);
                            MediaUtils.notifyMediaScanner(MainService.this, result);
                            sendSuccessNotification(new File(result));
                        } catch (Exception e) {
                            MainApplication.logException(e);
                        }
                    } else {
                        MainApplication.logException(new Exception("Copyfile in SDcard not success"));
                        Intent intentError = new Intent(MainService.this, ErrorActivity.class);
                        intentError.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intentError.putExtra("TITLE", getString(R.string.sdcard_full));
                        // The message includes the path where the unmoved recording still lies.
                        intentError.putExtra(ServiceActions.messageExtra, getString(R.string.message_sdcard_full, getOutputPath()));
                        startActivity(intentError);
                    }
                }

            });
        } else {
            try {
                // No copy is needed, so the file is announced at the path it was recorded to.
                Intent intent = new Intent();
                intent.setAction(ServiceActions.actionStatusService);
                intent.putExtra(ServiceActions.statusExtra, "STATUS_FINISHED");
                intent.putExtra("VIDEO_PATH", getOutputPath());
                sendBroadcast(intent);
                MediaUtils.notifyMediaScanner(MainService.this, getOutputPath());
                sendSuccessNotification(new File(getOutputPath()));
            } catch (Exception e) {
                MainApplication.logExceptionWithDetails(e, "ERROR sendSuccessFile", "sendSuccessFile");
            }
        }
    }

    /**
     * Returned from onBind. It declares no methods, so a bound client gets the connection and
     * nothing else through it.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * Registered on the projection in startScreenRecord. destroyMediaProjection unregisters it
     * before calling stop, so onStop handles a projection ended by something other than
     * destroyMediaProjection.
     */
    private class ProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            // Stops whichever recorder this recording uses; in non-muxer mode the virtual display
            // is released too.
            if (useMuxer) {
                stopRecording();
            } else {
                stopMediaRecorder();
                releaseVirtualDisplay();
            }
            // Clearing both fields first makes destroyMediaProjection skip its unregister and stop
            // calls and only log. With projectionIntent gone, getMediaProjection can't rebuild a
            // projection, so the next start has to obtain a new grant.
            mediaProjection = null;
            projectionIntent = null;
            destroyMediaProjection();
        }
    }

    /**
     * Reports elapsed time in whole seconds: it broadcasts STATUS_PROGRESS with TIME, refreshes
     * the timer overlay when the timer setting is on, and stops the service once the time limit is
     * reached. In non-muxer mode the value comes from the one-second ticker in setupTimerOverlays,
     * in muxer mode from onRecordingTimeStep.
     */
    private void sendTimeProgress(long time) {

        DebugLog.verbose(getClass().getSimpleName(), "sendTImeStep" + time);
        Intent intent = new Intent();
        intent.setAction(ServiceActions.actionStatusService);
        intent.putExtra(ServiceActions.statusExtra, "STATUS_PROGRESS");
        intent.putExtra("TIME", time);
        sendBroadcast(intent);
        if (timerText != null && settings.getTimeRecording()) {
            // View.post queues the text change on the view's UI thread, so callers on another
            // thread can report progress.
            timerText.post(new Runnable() {
                @Override
                public void run() {
                    updateTimerText(time);

                }
            });
        }
        if (settings.getTimeLimitRecording()) {
            // The limit is in the same unit as time, and >= also catches a tick that jumps past
            // the exact value. Example: a limit of 60 stops the service on the tick reporting 60.
            if (time >= settings.getTimeLimit()) {
                stopServiceWithCheck(0);
            }
        }
    }

    /**
     * Recomputes the orientation string from the current configuration; anything other than
     * landscape, including an undefined orientation, counts as PORTRAIT. It must run before
     * setupOverlays and setupTimerOverlays, which read the string to pick the position set.
     */
    private void updateOrientation() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            DebugLog.verbose("com.jalrito.screenrecorder", "LANDSCAPE");
            orientation = "LANDSCAPE";
        } else {
            DebugLog.verbose("com.jalrito.screenrecorder", "PORTRAIT");
            orientation = "PORTRAIT";
        }
    }

    /**
     * Handles SCREEN_OFF, which is only in the filter when stop-on-sleep was on in onCreate, and
     * main_service_api broadcasts. The CONTROL_SERVICE extra selects DRAW, STOP, RESUME, PAUSE or
     * GET_STATUS. DRAW returns at once; the others fall through to the notification and preview
     * handling below.
     */
    private final BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                DebugLog.verbose("com.jalrito.screenrecorder", "BroadcastReceiver android.intent.action.SCREEN_OFF");

                // The setting is read again here, so turning it off after creation prevents the
                // stop even though SCREEN_OFF is still delivered.
                if (settings.getStopOnSleep()) {
                    stopServiceWithCheck(0);
                }
            }
            if (intent.getAction().equals("main_service_api")) {
                if ("DRAW".equals(intent.getStringExtra("CONTROL_SERVICE"))) {
                    DebugLog.verbose("com.jalrito.screenrecorder", "BroadcastReceiver Constants.CONTROL_SERVICE DRAW");
                    showDrawOverlay();
                    // Returning here also skips the dialog closing and the previewMode update
                    // below.
                    return;
                }
                if ("STOP".equals(intent.getStringExtra("CONTROL_SERVICE"))) {
                    DebugLog.verbose("com.jalrito.screenrecorder", "BroadcastReceiver Constants.CONTROL_SERVICE STOP");
                    stopServiceWithCheck(0);
                } else if ("RESUME".equals(intent.getStringExtra("CONTROL_SERVICE"))) {
                    DebugLog.verbose("com.jalrito.screenrecorder", "BroadcastReceiver Constants.CONTROL_SERVICE RESUME");
                    resumeRecording();

                } else if ("PAUSE".equals(intent.getStringExtra("CONTROL_SERVICE"))) {
                    DebugLog.verbose("com.jalrito.screenrecorder", "BroadcastReceiver Constants.CONTROL_SERVICE PAUSE");
                    pauseRecording();

                } else if ("GET_STATUS".equals(intent.getStringExtra("CONTROL_SERVICE"))) {
                    DebugLog.verbose("com.jalrito.screenrecorder", "BroadcastReceiver Constants.CONTROL_SERVICE GET_STATUS");
                    Intent tempIntent = new Intent();
                    tempIntent.setAction(ServiceActions.actionStatusService);
                    // Replies with the same broadcast that setRecordingState sends; any state that
                    // is not recording, including one that never started, reports STATUS_PAUSED.
                    tempIntent.putExtra(ServiceActions.statusExtra, recording ? "STATUS_STARTED" : "STATUS_PAUSED");
                    sendBroadcast(tempIntent);
                }
                // Notification buttons set this extra; closing system dialogs collapses the
                // notification shade after a button tap.
                if (intent.getBooleanExtra("ACTION_IN_NOTIFICATION", false)) {
                    closeSystemDialogs();
                }
                // Every main_service_api broadcast that reaches this line overwrites previewMode:
                // an intent without mode=preview sets it to false, which changes what onDestroy
                // and onConfigurationChanged do later.
                previewMode = "preview".equals(intent.getStringExtra("mode"));

                String action = intent.getStringExtra(ServiceActions.startOrStopAction);
                if (previewMode) {
                    if ("STOP".equals(action)) {
                        // A preview stop ends the service only while nothing is recording.
                        if (!recording) {
                            DebugLog.verbose("com.jalrito.screenrecorder", "BroadcastReceiver Stop preview dont need check");
                            MainService.this.stopSelf();
                        }
                    } else if (ServiceActions.startAction.equals(action)) {
                        DebugLog.verbose("com.jalrito.screenrecorder", "BroadcastReceiver START preview");
                        // A preview start draws only the logo, banner and camera overlays; no
                        // recorder or projection is touched.
                        setupOverlays();
                    }
                }
            }

        }
    };

    /**
     * Creates the detector at most once; the null check keeps a repeated call from registering a
     * second one. The listener reads the setting again on each shake, so turning it off stops the
     * effect without unregistering the detector.
     */
    private void startShakeDetection() {
        if (settings.getStopOnShake() && shakeDetector == null) {
            shakeDetector = new ShakeDetector(MainService.this);

            shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
                @Override
                public void onShake() {
                    if (settings.getStopOnShake()) {
                        DebugLog.verbose("com.jalrito.screenrecorder", "Stop on shake  STOP");
                        stopServiceWithCheck(0);
                    }
                }
            });
        }
    }

    /**
     * Adds, moves or removes the overlays that belong to a recording: timer, blinking dot and
     * magic button, each according to its own setting. It runs once a recording has started and
     * again on configuration changes, when attached overlays are only moved to the saved positions
     * for the new orientation. In non-muxer mode it also starts the one-second ticker that feeds
     * sendTimeProgress.
     */
    private void setupTimerOverlays() {
        DebugLog.verbose(getClass().getSimpleName(), "setTimeRecording");
        if (settings.getTimeRecording()) {
            if (timerLayout == null) {
                // Inflating with a null parent means the root's XML layout parameters are ignored;
                // WindowManager.LayoutParams below decide the window size instead.
                timerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.timer_layout, null);

                // FLAG_NOT_FOCUSABLE keeps key input with the app underneath, and TRANSLUCENT lets
                // the overlay show transparent pixels.
                timerParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);


                // With BOTTOM|END gravity, x and y are offsets from the right and bottom edges, so
                // the drag code below subtracts finger travel. Example: from x=100, y=100,
                // dragging 50 px right and 20 px down gives x=50, y=80.
                timerParams.gravity = Gravity.BOTTOM | Gravity.END;
                // Landscape positions are stored separately in the Xl and Yl settings, so each
                // orientation keeps its own placement.
                if ("LANDSCAPE".equals(orientation)) {
                    timerParams.x = settings.getTimerXl();
                    timerParams.y = settings.getTimerYl();
                } else {
                    timerParams.x = settings.getTimerX();
                    timerParams.y = settings.getTimerY();
                }
                // ACTION_DOWN records the window offset and the raw finger position, ACTION_MOVE
                // sets the offset to start minus travel, and ACTION_UP saves the result for the
                // current orientation. Returning true on ACTION_DOWN is what makes the view
                // receive the later MOVE and UP events.
                timerLayout.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float startRawX;
                    private float startRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = timerParams.x;
                                initialY = timerParams.y;
                                //get the touch location
                                startRawX = event.getRawX();
                                startRawY = event.getRawY();

                                return true;
                            case MotionEvent.ACTION_UP:
                                if ("LANDSCAPE".equals(orientation)) {
                                    settings.setTimerXl(timerParams.x);
                                    settings.setTimerYl(timerParams.y);
                                } else {
                                    settings.setTimerX(timerParams.x);
                                    settings.setTimerY(timerParams.y);
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // get the diffrence in x and y
                                int XDiff = (int) (event.getRawX() - startRawX);
                                // Raw coordinates are relative to the screen, so the travel isn't
                                // distorted by the window moving under the finger.
                                int YDiff = (int) (event.getRawY() - startRawY);

                                timerParams.x = initialX - XDiff;
                                timerParams.y = initialY - YDiff;

                                // The guard skips the update if the view was removed while a drag
                                // was in progress.
                                if (timerLayout != null)
                                    windowManager.updateViewLayout(timerLayout, timerParams);
                                return true;

                        }
                        return false;
                    }
                });
                windowManager.addView(timerLayout, timerParams);
                // timerText is looked up after addView and kept; sendTimeProgress writes to it on
                // every tick.
                timerText = (TextView) timerLayout.findViewById(R.id.timerService);
            } else {
                // Already attached: only the stored position is reloaded, which after a rotation
                // comes from the other orientation's set.
                if (timerParams != null) {
                    DebugLog.verbose("com.jalrito.screenrecorder", "reload timerView");
                    if ("LANDSCAPE".equals(orientation)) {
                        timerParams.x = settings.getTimerXl();
                        timerParams.y = settings.getTimerYl();
                    } else {
                        timerParams.x = settings.getTimerX();
                        timerParams.y = settings.getTimerY();
                    }

                    windowManager.updateViewLayout(timerLayout, timerParams);
                }
            }
        } else {
            // Setting off: the timer is detached if present. sendTimeProgress only touches
            // timerText while the setting is on.
            removeTimerView();
        }
        // RED BLINK DOT
        if (settings.getRedBlinkingDot()) {
            if (redDotLayout == null) {
                redDotLayout = (RelativeLayout) layoutInflater.inflate(R.layout.red_blinking_dot_layout, null);

                redDotParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                // Same bottom-end anchoring as the timer, so this drag also subtracts finger
                // travel.
                redDotParams.gravity = Gravity.BOTTOM | Gravity.END;
                if ("LANDSCAPE".equals(orientation)) {
                    redDotParams.x = settings.getRedBlinkingXl();
                    redDotParams.y = settings.getRedBlinkingYl();
                } else {
                    redDotParams.x = settings.getRedBlinkingX();
                    redDotParams.y = settings.getRedBlinkingY();
                }

                // GestureHandler supplies the tap, double-tap and long-press callbacks; the
                // onTouch override below handles dragging and then passes every event on to it.
                redDotLayout.setOnTouchListener(new GestureHandler(MainService.this) {

                    private int initialX;
                    private int initialY;
                    private float startRawX;
                    private float startRawY;
                    volatile int clickCount = 0;
                    final Handler handler = new Handler();

                    // A single tap toggles pause/resume only if no second tap follows within 500 ms
                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // Only a tap that is still alone when the delay ends toggles pause and
                            // resume.
                            if (clickCount == 1) {
                                clickCount = 0;
                                DebugLog.verbose("com.jalrito.screenrecorder", "redBlinking onClick");
                                if (recording) {
                                    pauseRecording();
                                } else {
                                    resumeRecording();
                                }
                            }
                        }
                    };

                    @Override
                    public void onSingleTap() {
                        super.onSingleTap();
                        // The first tap schedules the toggle; a second tap reported within 500 ms
                        // cancels it and resets the count, so two quick taps toggle nothing.
                        clickCount++;
                        if (clickCount == 1) {
                            handler.postDelayed(r, 500);
                        } else if (clickCount == 2) {
                            handler.removeCallbacks(r);
                            clickCount = 0;
                        }
                    }


                    @Override
                    public void onDoubleTap() {
                        super.onDoubleTap();
                        // Cancelling the pending toggle first keeps the service from pausing or
                        // resuming while it stops.
                        handler.removeCallbacks(r);
                        clickCount = 0;
                        DebugLog.verbose("com.jalrito.screenrecorder", "redBlinking onDoubleClick");
                        stopServiceWithCheck(0);
                    }

                    @Override
                    public void onLongPress() {
                        super.onLongPress();

                        DebugLog.verbose("com.jalrito.screenrecorder", "redBlinking onLongClick");

                        // A long press shows or hides the drawing overlay.
                        showDrawOverlay();
                    }

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Unlike the timer listener, each case breaks instead of returning, so
                        // every event also reaches GestureHandler. setPressed marks the pressed
                        // state while the finger is down.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (redDotLayout != null)
                                    redDotLayout.setPressed(true);
                                initialX = redDotParams.x;
                                initialY = redDotParams.y;

                                //get the touch location
                                startRawX = event.getRawX();
                                startRawY = event.getRawY();
                                break;
                            case MotionEvent.ACTION_UP:
                                if (redDotLayout != null)
                                    redDotLayout.setPressed(false);
                                // The position is saved on every ACTION_UP, including plain taps
                                // that did not move the view.
                                if ("LANDSCAPE".equals(orientation)) {
                                    settings.setRedBlinkingXl(redDotParams.x);
                                    settings.setRedBlinkingYl(redDotParams.y);
                                } else {
                                    settings.setRedBlinkingX(redDotParams.x);
                                    settings.setRedBlinkingY(redDotParams.y);
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                // get the diffrence in x and y
                                int XDiff = (int) (event.getRawX() - startRawX);
                                int YDiff = (int) (event.getRawY() - startRawY);

                                redDotParams.x = initialX - XDiff;
                                redDotParams.y = initialY - YDiff;

                                if (redDotLayout != null)
                                    windowManager.updateViewLayout(redDotLayout, redDotParams);
                                break;

                        }
                        // The return value comes from GestureHandler, which therefore decides
                        // whether later events of the gesture are delivered.
                        return super.onTouch(v, event);
                    }
                });
                windowManager.addView(redDotLayout, redDotParams);
                ViewUtils.applyRipple(MainService.this, (FrameLayout) redDotLayout.findViewById(R.id.red_blinking_layout));
                redDotImage = (ImageView) redDotLayout.findViewById(R.id.red_blinking);
                // Blinking starts as soon as the dot is attached; setRecordingState restarts or
                // clears the animation on later state changes.
                redDotImage.startAnimation(MediaUtils.createBlinkAnimation());
            } else {
                if (redDotParams != null) {
                    if ("LANDSCAPE".equals(orientation)) {
                        redDotParams.x = settings.getRedBlinkingXl();
                        redDotParams.y = settings.getRedBlinkingYl();
                    } else {
                        redDotParams.x = settings.getRedBlinkingX();
                        redDotParams.y = settings.getRedBlinkingY();
                    }
                    windowManager.updateViewLayout(redDotLayout, redDotParams);
                }
            }

        } else {
            removeRedDotView();
        }

        // MAGIC BUTTON
        if (settings.getMagicButton()) {
            if (magicButtonLayout == null) {
                magicButtonLayout = (RelativeLayout) layoutInflater.inflate(R.layout.magic_button_layout, null);

                // FLAG_LAYOUT_IN_SCREEN lets the window be placed within the whole screen area,
                // ignoring screen decorations. TOP|END pins it to the top corner on the end side,
                // and with no drag handler that position never changes.
                magicButtonParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        MainService.magicOverlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);


                magicButtonParams.gravity = Gravity.TOP | Gravity.END;

                windowManager.addView(magicButtonLayout, magicButtonParams);

                FrameLayout content = (FrameLayout) magicButtonLayout.findViewById(R.id.magic_button);
                // Same 500 ms single or double scheme as the red dot, built on plain clicks: one
                // click toggles pause and resume after the delay, and a second click within it
                // cancels the toggle and stops the service with stopSelf.
                content.setOnClickListener(new View.OnClickListener() {
                    volatile int clickCount = 0;
                    final Handler handler = new Handler();

                    final Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (clickCount == 1) {
                                clickCount = 0;
                                DebugLog.verbose("com.jalrito.screenrecorder", "magicbutton onClick");
                                if (recording) {
                                    pauseRecording();
                                } else {
                                    resumeRecording();
                                }
                            }
                        }
                    };

                    @Override
                    public void onClick(View v) {
                        clickCount++;
                        if (clickCount == 1) {
                            handler.postDelayed(r, 500);
                        } else if (clickCount == 2) {
                            handler.removeCallbacks(r);
                            clickCount = 0;
                            DebugLog.verbose("com.jalrito.screenrecorder", "magicbutton DoubleonClick");
                            stopSelf();
                        }
                    }
                });

                // Returning true consumes the long press, so no click is delivered for the same
                // touch.
                content.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DebugLog.verbose("com.jalrito.screenrecorder", "Long click magic button");
                        showDrawOverlay();
                        return true;
                    }
                });
                ViewUtils.applyRipple(MainService.this, content);
            }


        } else {
            removeMagicButton();
        }

        // Muxer mode needs no ticker because BaseScreenRecorder reports elapsed seconds through
        // onRecordingTimeStep.
        if (!useMuxer) {
            // Both fields null means no ticker runs; cleanUpRecording clears them. A second call
            // while one runs, as on a rotation, takes the else branch and leaves the running
            // ticker and its count untouched.
            if (timerHandler == null && timerRunnable == null) {
                timerHandler = new Handler();

                timerHandler.post(timerRunnable = new Runnable() {
                    // The count rises only on ticks that happen while recording, so paused time is
                    // not counted. Example: three recorded ticks report 0, 1 and 2; after a
                    // five-second pause the next report is 3.
                    long time = 0;

                    @Override
                    public void run() {
                        if (recording) {
                            MainService.this.sendTimeProgress(time);
                            time++;
                        }
                        // The runnable reschedules itself whatever the state; only removeCallbacks
                        // in cleanUpRecording ends the loop.
                        timerHandler.postDelayed(this, 1000);
                    }
                });
            } else {
                DebugLog.error("com.jalrito.screenrecorder", "ERROR - Timer starts twice");
            }
        }
    }

    /**
     * BANNER, FRAME, CAMERA
     */
    private void setupOverlays() {
        // Adds, moves or removes the logo, banner and camera overlays according to their settings.
        // It runs when the service starts in either mode, on a preview start broadcast and on
        // every configuration change. Positions are only reloaded for attached views, but the
        // content (logo size, banner text and style, camera size) is reapplied on every call, so
        // settings changed since the previous call take effect.
        DebugLog.debug(getClass().getSimpleName(), "setUpOverlay logo camera text " +
                settings.getLogoCheck() + " "
                + settings.getTextCheck() + " "
                + settings.getCameraCheck());

        // LOGO
        if (settings.getLogoCheck()) {
            if (logoLayout == null) {
                logoParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                // TOP|START gravity makes x and y offsets from the left and top edges, so the drag
                // below adds finger travel.
                logoParams.gravity = Gravity.TOP | Gravity.START;
                logoParams.x = settings.getLogoX();
                logoParams.y = settings.getLogoY();

                // The orientation-specific values replace the portrait values set just above.
                if ("LANDSCAPE".equals(orientation)) {
                    logoParams.x = settings.getLogoXl();
                    logoParams.y = settings.getLogoYl();
                } else {
                    logoParams.x = settings.getLogoX();
                    logoParams.y = settings.getLogoY();
                }
                logoLayout = (RelativeLayout) layoutInflater.inflate(R.layout.logo_service_layout, null);
                logoLayout.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float startRawX;
                    private float startRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = logoParams.x;
                                initialY = logoParams.y;
                                //get the touch location
                                startRawX = event.getRawX();
                                startRawY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                DebugLog.verbose("com.jalrito.screenrecorder", "logoParams.x" + logoParams.x);
                                DebugLog.verbose("com.jalrito.screenrecorder", "logoParams.y" + logoParams.y);


                                if ("LANDSCAPE".equals(orientation)) {
                                    settings.setLogoXl(logoParams.x);
                                    settings.setLogoYl(logoParams.y);
                                } else {
                                    settings.setLogoX(logoParams.x);
                                    settings.setLogoY(logoParams.y);
                                }
                                return true;

                            case MotionEvent.ACTION_MOVE:
                                // get the diffrence in x and y
                                int XDiff = (int) (event.getRawX() - startRawX);
                                int YDiff = (int) (event.getRawY() - startRawY);

                                // Offsets grow with finger travel here. Example: from x=100,
                                // dragging 40 px right gives x=140.
                                logoParams.x = initialX + XDiff;
                                logoParams.y = initialY + YDiff;

                                if (logoLayout != null)
                                    windowManager.updateViewLayout(logoLayout, logoParams);
                                return true;

                        }
                        return false;
                    }
                });
                windowManager.addView(logoLayout, logoParams);
            } else {
                DebugLog.verbose("com.jalrito.screenrecorder", "reload logoView");
                if (logoParams != null) {
                    if ("LANDSCAPE".equals(orientation)) {
                        logoParams.x = settings.getLogoXl();
                        logoParams.y = settings.getLogoYl();
                    } else {
                        logoParams.x = settings.getLogoX();
                        logoParams.y = settings.getLogoY();
                    }
                    windowManager.updateViewLayout(logoLayout, logoParams);
                }
            }

            ImageView logo = (ImageView) logoLayout.findViewById(R.id.logoService);
            ViewGroup.LayoutParams param = logo.getLayoutParams();
            // The logo width is a percentage of the shorter screen side, with integer division.
            // Example: on a 1080x2340 screen, a table value of 20 gives 1080 * 20 / 100 = 216 px.
            param.width = (Math.min(screenWidthPx, screenHeightPx) * SizeUtils.valueAt(SizeUtils.logoSizes(), settings.getLogoSize()) / 100);
            logo.requestLayout();
            Uri logoURI = Uri.parse(settings.getLogoImagePath());
            // Glide loads the saved image URI into the logo; override asks for a square no larger
            // than the shorter screen side, so a big image is not decoded at full size.
            Glide.with(getApplicationContext())
                    .load(logoURI)
                    .apply(new RequestOptions().override(Math.min(screenWidthPx, screenHeightPx), Math.min(screenWidthPx, screenHeightPx)))
                    .into(logo);
        } else {
            removeLogoView();
        }

        // BANNER
        if (settings.getTextCheck()) {
            if (bannerLayout == null) {
                bannerLayout = (RelativeLayout) layoutInflater.inflate(R.layout.banner_service_layout, null);
                bannerParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);


                // Same top-start anchoring as the logo, so banner drags also add finger travel.
                bannerParams.gravity = Gravity.TOP | Gravity.START;

                if ("LANDSCAPE".equals(orientation)) {
                    bannerParams.x = settings.getTextXl();
                    bannerParams.y = settings.getTextYl();
                } else {
                    bannerParams.x = settings.getTextX();
                    bannerParams.y = settings.getTextY();
                }
                bannerLayout.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float startRawX;
                    private float startRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = bannerParams.x;
                                initialY = bannerParams.y;
                                //get the touch location
                                startRawX = event.getRawX();
                                startRawY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                DebugLog.verbose("com.jalrito.screenrecorder", "bannerParams.x" + bannerParams.x);
                                DebugLog.verbose("com.jalrito.screenrecorder", "bannerParams.y" + bannerParams.y);
                                if ("LANDSCAPE".equals(orientation)) {
                                    settings.setTextXl(bannerParams.x);
                                    settings.setTextYl(bannerParams.y);
                                } else {
                                    settings.setTextX(bannerParams.x);
                                    settings.setTextY(bannerParams.y);
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // get the diffrence in x and y
                                int XDiff = (int) (event.getRawX() - startRawX);
                                int YDiff = (int) (event.getRawY() - startRawY);

                                bannerParams.x = initialX + XDiff;
                                bannerParams.y = initialY + YDiff;

                                if (bannerLayout != null)
                                    windowManager.updateViewLayout(bannerLayout, bannerParams);
                                return true;

                        }
                        return false;
                    }
                });
                windowManager.addView(bannerLayout, bannerParams);
            } else {
                DebugLog.verbose("com.jalrito.screenrecorder", "reload bannerView");
                if (bannerParams != null) {
                    if ("LANDSCAPE".equals(orientation)) {
                        bannerParams.x = settings.getTextXl();
                        bannerParams.y = settings.getTextYl();
                    } else {
                        bannerParams.x = settings.getTextX();
                        bannerParams.y = settings.getTextY();
                    }
                    windowManager.updateViewLayout(bannerLayout, bannerParams);
                }
            }

            // Text, colours and size are set on every call, not only when the banner is first
            // added.
            TextView txt = (TextView) bannerLayout.findViewById(R.id.bannerService);
            txt.setText(settings.getText());
            txt.setTextColor(settings.getTextColor());
            // The stored size setting is an index into the text size table, not a size itself.
            txt.setTextSize(SizeUtils.valueAt(SizeUtils.textSizes(), settings.getTextSize2()));
            txt.setBackgroundColor(settings.getBackgroundColor());


            try {
                // createFromFile throws when the saved font path can't be loaded, for example a
                // missing file; the catch keeps the default typeface.
                Typeface font = Typeface.createFromFile(settings.getFont());
                if (font != null)
                    txt.setTypeface(font);
            } catch (Exception e) {
                DebugLog.verbose("com.jalrito.screenrecorder", "normal dont needTypeface");
            }
        } else {
            removeBannerView();
        }


        //CAMERA
        if (settings.getCameraCheck()) {

            if (cameraLayout == null) {
                // The controller is created together with the layout, so it exists whenever
                // cameraLayout is attached.
                cameraController = new CameraController(MainService.this, windowManager, settings);
                cameraLayout = (RelativeLayout) layoutInflater.inflate(R.layout.camera_service_layout, null);
                cameraParams = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);

                cameraParams.gravity = Gravity.TOP | Gravity.START;

                if ("LANDSCAPE".equals(orientation)) {
                    cameraParams.x = settings.getCameraXl();
                    cameraParams.y = settings.getCameraYl();
                } else {
                    cameraParams.x = settings.getCameraX();
                    cameraParams.y = settings.getCameraY();
                }
                cameraLayout.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float startRawX;
                    private float startRawY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = cameraParams.x;
                                initialY = cameraParams.y;
                                //get the touch location
                                startRawX = event.getRawX();
                                startRawY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:

                                if ("LANDSCAPE".equals(orientation)) {
                                    settings.setCameraXl(cameraParams.x);
                                    settings.setCameraYl(cameraParams.y);
                                } else {
                                    settings.setCameraX(cameraParams.x);
                                    settings.setCameraY(cameraParams.y);
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // get the difference in x and y
                                int XDiff = (int) (event.getRawX() - startRawX);
                                int YDiff = (int) (event.getRawY() - startRawY);

                                cameraParams.x = initialX + XDiff;
                                cameraParams.y = initialY + YDiff;

                                if (cameraLayout != null)
                                    windowManager.updateViewLayout(cameraLayout, cameraParams);
                                return true;

                        }
                        return false;
                    }
                });
                windowManager.addView(cameraLayout, cameraParams);

            } else {
                DebugLog.verbose("com.jalrito.screenrecorder", "reload camaraView");
                if (cameraParams != null) {
                    if ("LANDSCAPE".equals(orientation)) {
                        cameraParams.x = settings.getCameraXl();
                        cameraParams.y = settings.getCameraYl();
                    } else {
                        cameraParams.x = settings.getCameraX();
                        cameraParams.y = settings.getCameraY();
                    }
                    windowManager.updateViewLayout(cameraLayout, cameraParams);
                }
            }

            // The texture view reference is refreshed on every call, so the controller always
            // works on the attached layout's view.
            cameraController.textureView = (AutoFitTextureView) cameraLayout.findViewById(R.id.texture);
            // The transparency table value is a percentage: 70 becomes an alpha of 0.7.
            float alpha = SizeUtils.valueAt(SizeUtils.transparencies(), settings.getCameraTransparency());
            // Set the alpha channel
            cameraController.textureView.setAlpha(alpha / 100.0F);
            // One side of the preview is a percentage of the shorter screen side; the other is
            // derived from the WxH ratio setting below.
            int orientedCameraSize = (Math.min(screenWidthPx, screenHeightPx) * SizeUtils.valueAt(SizeUtils.cameraSizes(), settings.getCameraSize()) / 100);
            int ratioCameraSize = orientedCameraSize;


            try {
                // ratioCameraSize = W * size / H. Example: shorter side 1080 and size value 30
                // give 324; a ratio of 16x9 gives 16 * 324 / 9 = 576. An empty ratio keeps both
                // sides equal, and a malformed one is logged and does the same.
                String rString = settings.getCameraRatio();
                if (!rString.equals("")) {
                    String[] ratio = rString.split("x");

                    ratioCameraSize = Integer.parseInt(ratio[0]) * orientedCameraSize / Integer.parseInt(ratio[1]);
                }
            } catch (Exception e) {
                DebugLog.verbose("com.jalrito.screenrecorder", "normal error");
                MainApplication.logException(e);
            }


            // Landscape uses the ratio side as width, portrait as height. Example: with 324 and
            // 576, landscape is 576 wide by 324 high and portrait 324 wide by 576 high.
            if (orientation.equals("LANDSCAPE")) {
                cameraController.textureView.getLayoutParams().height = orientedCameraSize;
                cameraController.textureView.getLayoutParams().width = ratioCameraSize;

            } else {
                cameraController.textureView.getLayoutParams().height = ratioCameraSize;
                cameraController.textureView.getLayoutParams().width = orientedCameraSize;
            }
            cameraController.textureView.requestLayout();

            // Any open camera is closed so that it reopens at the new view size.
            if (cameraController != null) {
                cameraController.closeCamera();
            }
            DebugLog.verbose("com.jalrito.screenrecorder", "cameraController.textureView.getWidth()" + cameraController.textureView.getWidth());
            DebugLog.verbose("com.jalrito.screenrecorder", "cameraController.textureView.getHeight()" + cameraController.textureView.getHeight());

            // If the surface already exists, the camera opens now at the view's current size;
            // otherwise the controller's surfaceTextureListener is installed to be told when the
            // surface becomes available.
            if (cameraController.textureView.isAvailable()) {
                cameraController.openCamera(cameraController.textureView.getWidth(), cameraController.textureView.getHeight());
            } else {
                cameraController.textureView.setSurfaceTextureListener(cameraController.surfaceTextureListener);
            }

        } else {
            removeCameraView();
        }
    }

    /**
     * Turns a WxH setting into videoWidth and videoHeight, ordered by the video orientation
     * setting: 0 follows the current screen orientation, 1 always swaps, any other value keeps the
     * order. Example with 1280x720: setting 0 gives 720x1280 in portrait and 1280x720 in
     * landscape, and setting 1 gives 720x1280. An empty string, or a parse failure, which is
     * logged, leaves the previous size.
     */
    private void parseResolution(String resolution) {
        try {
            if (!resolution.equals("")) {
                String[] resolutionArray = resolution.split("x");

                if (settings.getVideoOrientation() == 0) {
                    if (orientation.equals("LANDSCAPE")) {
                        videoWidth = Integer.parseInt(resolutionArray[0]);
                        videoHeight = Integer.parseInt(resolutionArray[1]);
                    } else {
                        videoWidth = Integer.parseInt(resolutionArray[1]);
                        videoHeight = Integer.parseInt(resolutionArray[0]);
                    }
                } else if (settings.getVideoOrientation() == 1) {
                    videoWidth = Integer.parseInt(resolutionArray[1]);
                    videoHeight = Integer.parseInt(resolutionArray[0]);
                } else {
                    videoWidth = Integer.parseInt(resolutionArray[0]);
                    videoHeight = Integer.parseInt(resolutionArray[1]);
                }
            }
        } catch (Exception e) {
            MainApplication.logException(e);
        }
    }

    /**
     * Starts the MediaRecorder that initRecorder prepared. The start time is reset on every call,
     * including each resume, so sendSuccessNotification measures from the last start. On failure
     * ErrorActivity is opened and the service stops itself.
     */
    private void startMediaRecorder() {

        startTimeMillis = System.currentTimeMillis();
        try {
            mediaRecorder.start();
            // The state changes before the notification is rebuilt, so its button shows Pause.
            setRecordingState(true);
            showForegroundNotification();
        } catch (Exception e) {
            DebugLog.error("MainService", "error" + e.getMessage());
            Intent intentError = new Intent(MainService.this, ErrorActivity.class);
            intentError.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentError.putExtra("TITLE", getString(R.string.this_app_not_work));
            intentError.putExtra(ServiceActions.messageExtra, getString(R.string.message_app_start_media_recorder));
            intentError.putExtra(ServiceActions.warningAction, true);
            startActivity(intentError);
            stopSelf();
        }
    }

    /**
     * Muxer-mode start. It builds a BaseScreenRecorder on the current projection, whose callback
     * passes elapsed seconds to onRecordingTimeStep, prepares audio and video, and starts writing
     * to getOutputPath(). If either prepare call returns false, ErrorActivity opens and the
     * service stops; because of ||, prepareVideo is not called when prepareAudio fails.
     */
    private void startRecordingPedro() {
        DebugLog.verbose(getClass().getSimpleName(), "startRecordingPedro");

        startTimeMillis = System.currentTimeMillis();

        videoRecorder = new BaseScreenRecorder(MainService.this, mediaProjection, elapsedSeconds -> onRecordingTimeStep(elapsedSeconds));
        // startOutput is called only when sound recording is off, and before the prepare calls.
        if (!settings.getRecordSoundCheck()) {
            videoRecorder.startOutput();
        }
        try {
            // Must run before prepareVideo, which reads videoWidth and videoHeight.
            parseResolution(settings.getVideoResolution());

            // The quality is multiplied by 1024 below; a stored 0 falls back to 128, which gives
            // 131072.
            int audioBitrate = settings.getSoundQuality();
            if (audioBitrate == 0) {
                audioBitrate = 128;
            }
            // Orientation setting 1 gives 90 degrees and 2 gives 180; anything else stays at 0.
            // For setting 1, parseResolution has already swapped width and height.
            int rotation = 0;

            if (settings.getVideoOrientation() == 1) {
                rotation = 90;
            } else if (settings.getVideoOrientation() == 2) {
                rotation = 180;
            }
            if (!videoRecorder.prepareAudio(audioBitrate * 1024, 44100, true, false, false)
                    || !videoRecorder.prepareVideo(videoWidth, videoHeight, settings.getFrameRate(), settings.getBitRate(), rotation, densityDpi)) {
                Intent intentError = new Intent(MainService.this, ErrorActivity.class);
                intentError.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intentError.putExtra("TITLE", getString(R.string.this_app_not_work));
                intentError.putExtra(ServiceActions.messageExtra, getString(R.string.message_app_start_media_recorder));
                startActivity(intentError);
                stopSelf();
                return;
            }


            DebugLog.verbose(getClass().getSimpleName(), "startRecordingPedro");
            videoRecorder.startRecord(getOutputPath());
            setRecordingState(true);
            showForegroundNotification();
        } catch (Exception e) {
            MainApplication.logException(e);
            stopSelf();
        }


    }

    /**
     * Begins a recording after setupOverlays. It picks the output base name, chooses the mode from
     * the recording-mode setting, checks that a capture grant is held, then starts at once or
     * after the countdown overlay. Without a grant it opens ProjectManagerActivity and stops. In
     * non-muxer mode the MediaRecorder is prepared before the grant check, and a failed prepare
     * ends here because initRecorder has already reported and stopped.
     */
    private void startScreenRecord() {
        DebugLog.debug(getClass().getSimpleName(), "startScreenRecord");
        // Reset before prepareOutputFileBase, which sets it again only if it has to fall back to
        // an app folder.
        savedToExternal = false;
        outputBaseName = prepareOutputFileBase();
        // The mode is fixed for the whole recording; pause, resume and stop all branch on it.
        useMuxer = (settings.getRecordingMode() == 0);


        if (useMuxer) {

            projectionCallback = new ProjectionCallback();
            if (projectionIntent != null) {
                // getMediaProjection builds the projection from the stored result code and intent
                // on first use.
                MediaProjection projection = getMediaProjection();

                projection.registerCallback(projectionCallback, null);
                // A new recording starts writing to the main file.
                segmentIndex = 0;

                if (settings.getCountdownCheck()) {
                    if (countDownLayout == null) {
                        countDownLayout = (RelativeLayout) layoutInflater.inflate(R.layout.count_down_timer, null);
                        // FLAG_NOT_TOUCHABLE lets touches pass to the app beneath while the
                        // countdown shows at the bottom centre.
                        WindowManager.LayoutParams countDownParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
                        countDownParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                        windowManager.addView(countDownLayout, countDownParam);
                        final TextView countdownText = (TextView) countDownLayout.findViewById(R.id.countdown_text);

                        countDownHandler = new Handler();
                        // Counts down from the setting, one number per second. With 3 it shows 3,
                        // 2 and 1, and on the fourth run, about three seconds after the first, it
                        // removes the overlay and starts recording. A setting of 0 or less starts
                        // on the first run.
                        countDownHandler.post(countDownRunnable = new Runnable() {
                            int count = settings.getCountdown();

                            @Override
                            public void run() {
                                if (count <= 0) {
                                    // If the overlay is already gone, this run does not start a
                                    // recording.
                                    if (countDownLayout != null) {
                                        windowManager.removeView(countDownLayout);
                                        countDownLayout = null;
                                        startRecordingPedro();

                                        // The recording overlays and the non-muxer ticker are set
                                        // up only once recording has started.
                                        setupTimerOverlays();
                                    }
                                } else {
                                    countdownText.setText(String.valueOf(count));
                                    Animation animation = AnimationUtils.loadAnimation(MainService.this, R.anim.timer_scaleup_animation);
                                    countdownText.startAnimation(animation);
                                    count--;
                                    countDownHandler.postDelayed(this, 1000);
                                }
                            }
                        });
                    }
                } else {
                    startRecordingPedro();
                    setupTimerOverlays();
                }
            } else {

                DebugLog.verbose("com.jalrito.screenrecorder", "mediaProjection = null");
                Intent tempIntent = new Intent(this, ProjectManagerActivity.class);
                tempIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(tempIntent);
                // No grant is held, so after asking for one the service stops instead of
                // recording.
                stopServiceWithCheck(0);
            }
        } else {
            if (initRecorderDefault()) {
                projectionCallback = new ProjectionCallback();
                if (projectionIntent != null) {
                    getMediaProjection().registerCallback(projectionCallback, null);

                    segmentIndex = 0;
                    if (settings.getCountdownCheck()) {
                        if (countDownLayout == null) {
                            countDownLayout = (RelativeLayout) layoutInflater.inflate(R.layout.count_down_timer, null);
                            WindowManager.LayoutParams countDownParam = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
                            countDownParam.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                            windowManager.addView(countDownLayout, countDownParam);
                            final TextView countdownText = (TextView) countDownLayout.findViewById(R.id.countdown_text);

                            countDownHandler = new Handler();
                            countDownHandler.post(countDownRunnable = new Runnable() {
                                int count = settings.getCountdown();

                                @Override
                                public void run() {
                                    if (count <= 0) {
                                        if (countDownLayout != null) {
                                            windowManager.removeView(countDownLayout);
                                            countDownLayout = null;

                                            // The recorder starts before the virtual display is
                                            // created to feed its surface; the overlays follow.
                                            startMediaRecorder();
                                            createVirtualDisplayForRecorder();

                                            setupTimerOverlays();
                                        }
                                    } else {
                                        countdownText.setText(String.valueOf(count));
                                        Animation animation = AnimationUtils.loadAnimation(MainService.this, R.anim.timer_scaleup_animation);
                                        countdownText.startAnimation(animation);
                                        count--;
                                        countDownHandler.postDelayed(this, 1000);
                                    }
                                }
                            });
                        }
                    } else {
                        startMediaRecorder();
                        createVirtualDisplayForRecorder();
                        setupTimerOverlays();
                    }
                } else {
                    DebugLog.verbose("com.jalrito.screenrecorder", "mediaProjection = null");
                    Intent tempIntent = new Intent(this, ProjectManagerActivity.class);
                    tempIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    tempIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(tempIntent);
                    stopSelf();
                }
            }
        }
    }

    /**
     * Created anew for each recording and unregistered by destroyMediaProjection.
     */
    private ProjectionCallback projectionCallback;

    /**
     * Stores the new display so releaseVirtualDisplay can free it on pause or stop.
     */
    private void createVirtualDisplayForRecorder() {
        virtualDisplay = createVirtualDisplay();
    }

    /**
     * Closes the current MediaRecorder file in non-muxer mode, for both pause and final stop, and
     * leaves the state paused with a Resume button. If a segment after the first was just closed
     * and both files exist, the main file and that segment go to SaveFileTask on the single-thread
     * executor. pauseRecording raises segmentIndex only afterwards, so the segment path is still
     * the one just closed. Exceptions are logged, including the one stop() throws when the
     * recorder received no data.
     */
    private void stopMediaRecorder() {
        try {
            if (mediaRecorder != null) {
                // Order: release the input surface, stop, reset, then release. The reference is
                // cleared so a later resume creates a new recorder.
                mediaRecorder.getSurface().release();
                mediaRecorder.stop();
                mediaRecorder.reset();
                mediaRecorder.release();
                mediaRecorder = null;
                DebugLog.verbose("com.jalrito.screenrecorder", "Recording Stopped");
            }
            setRecordingState(false);
            showForegroundNotification();
            // Example: the first pause has segmentIndex 0 and queues nothing; the second has 1 and
            // queues base.mp4 with base1.mp4.
            if (segmentIndex > 0 && (new File(getOutputPath())).exists() && (new File(getSegmentOutputPath())).exists()) {
                if (executor == null)
                    executor = Executors.newFixedThreadPool(1);
                executor.execute(new SaveFileTask(this, getOutputPath(), getSegmentOutputPath()));
            }
        } catch (Exception e) {
            MainApplication.logException(e);
        }

    }


    /**
     * ACTION_CLOSE_SYSTEM_DIALOGS collapses open system panels such as the notification shade.
     */
    public void closeSystemDialogs() {
        sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /**
     * Attaches the full-screen drawing layer and its control panel at wrap size, then hands both
     * views to ScreenDrawController. Nothing happens if the layer is already attached;
     * showDrawOverlay relies on pencilLayout being null to decide between adding and removing.
     */
    private void addPencilOverlay() {
        if (pencilLayout == null) {
            pencilLayout = (RelativeLayout) layoutInflater.inflate(R.layout.pencil_service_layout, null);
            setupPencilLayoutParams(true);

            windowManager.addView(pencilLayout, pencilParams);

            pencilControlLayout = (RelativeLayout) layoutInflater.inflate(R.layout.pencil_service_control_layout, null);
            setupPencilControlParams(true);

            windowManager.addView(pencilControlLayout, pencilControlParams);
            pencilController = new ScreenDrawController(this, pencilLayout, pencilControlLayout);
        }
    }

    /**
     * Stops everything tied to a recording, in this order: the ticker, the recording overlays, a
     * pending countdown, the recorder for the current mode and finally the projection. onDestroy
     * calls it unless the service was only previewing.
     */
    private void cleanUpRecording() {
        if (timerRunnable != null && timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
            timerRunnable = null;
        }

        // Each overlay is removed only when its setting is on; the remove methods check for null
        // anyway.
        if (settings.getTimeRecording()) {
            removeTimerView();
        }
        if (settings.getRedBlinkingDot()) {
            removeRedDotView();
        }
        if (settings.getMagicButton()) {
            removeMagicButton();
        }

        if (countDownRunnable != null && countDownHandler != null) {
            countDownHandler.removeCallbacks(countDownRunnable);
            countDownHandler = null;
            countDownRunnable = null;
        }
        if (settings.getCountdownCheck()) {
            removeCountDownView();

        }

        try {
            // The projection is destroyed only after the recorder stops, since both recorders
            // capture from it.
            if (useMuxer) {
                stopRecording();
            } else {
                stopMediaRecorder();
                releaseVirtualDisplay();
            }
            destroyMediaProjection();
        } catch (Exception e) {
            MainApplication.logException(e);
        }
    }

    /**
     * Does nothing when no display exists, so repeated pauses and the final stop can all call it.
     */
    private void releaseVirtualDisplay() {
        if (virtualDisplay == null) {
            return;
        }

        virtualDisplay.release();
        virtualDisplay = null;
    }

    /**
     * Gathers size, date, duration and dimensions of the finished file for logging. It looks the
     * absolute path up in MediaStore and, when no row is found, reads the file with
     * MediaMetadataRetriever instead. A zero or missing duration is reported through
     * logExceptionWithDetails and a good one through logEvent, both tagged with the recording
     * mode. Nothing is returned, and any exception is only logged.
     */
    private void registerVideoInfo(File outputFile) {
        try {
            VideoRecord videoRecord = new VideoRecord();
            // The title holds the absolute path and the path holds the bare file name; the query
            // below matches on the title.
            videoRecord.setTitle(outputFile.getAbsolutePath());
            videoRecord.setPath(outputFile.getName());
            videoRecord.setDateAdded(outputFile.lastModified());
            videoRecord.setFileSize(outputFile.length());
            Uri uri = MediaStore.Video.Media.getContentUri("external");

            String[] columns = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT};

            // Only duration, width and height are read from the row; the size and date come from
            // the file itself.
            Cursor cursor = getContentResolver().query(
                    uri, // Uri
                    columns, // Projection
                    MediaStore.Video.Media.DATA + " LIKE ?", // Selection
                    new String[]{videoRecord.getTitle()}, // Selection args
                    null // Sort order (none).
            );
            // moveToFirst returns false when MediaStore has no row for the path, which sends the
            // lookup to the retriever fallback.
            if (cursor != null && cursor.moveToFirst()) {
                videoRecord.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(columns[1])));
                videoRecord.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(columns[2])));
                videoRecord.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(columns[3])));
                cursor.close();
                DebugLog.verbose(getClass().getSimpleName(), "checkInfoFromFilePath" + videoRecord.toString());

                // A zero duration from MediaStore is logged as an error but not corrected from the
                // file.
                if (videoRecord.getDuration() == 0) {
                    MainApplication.logExceptionWithDetails(new Exception("checkInfoFromFilePath"), useMuxer ? "Muxer" : "NoMuxer", "S"
                            + videoRecord.getFileSize()
                            + "D" + videoRecord.getDuration() + "-"
                            + videoRecord.getHeight() + "x" + videoRecord.getWidth()
                            + "f" + videoRecord.getTitle());
                } else {
                    DebugLog.verbose(getClass().getSimpleName(), "checkInfoFromFilePath EndS"
                            + videoRecord.getFileSize()
                            + "D" + videoRecord.getDuration() + "-"
                            + videoRecord.getHeight() + "x" + videoRecord.getWidth()
                            + "f" + videoRecord.getTitle());
                    MainApplication.logEvent("FILE", useMuxer ? "Muxer" : "NoMuxer", "S" + videoRecord.getFileSize() + "D"
                            + videoRecord.getDuration() + "-"
                            + videoRecord.getHeight() + "x" + videoRecord.getWidth()
                            + "f" + videoRecord.getTitle());
                }

            } else {
                if (cursor != null) {
                    cursor.close();
                }

                // The fallback reads the metadata from the file directly; each value is applied
                // only when present.
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                if (videoRecord.getTitle() != null) {
                    mmr.setDataSource(videoRecord.getTitle());
                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    String height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    if (!TextUtils.isEmpty(duration))
                        videoRecord.setDuration(Long.valueOf(duration));
                    else {
                        MainApplication.logExceptionWithDetails(new Exception("checkInfoFromFilePath"), useMuxer ? "Muxer" : "NoMuxer", "S"
                                + videoRecord.getFileSize()
                                + "D" + videoRecord.getDuration() + "-"
                                + videoRecord.getHeight() + "x" + videoRecord.getWidth()
                                + "f" + videoRecord.getTitle());
                    }

                    if (!TextUtils.isEmpty(width))
                        videoRecord.setWidth(Integer.valueOf(width));
                    if (!TextUtils.isEmpty(height))
                        videoRecord.setHeight(Integer.valueOf(height));
                    DebugLog.verbose(getClass().getSimpleName(), "checkInfoFromFilePath EndS"
                            + videoRecord.getFileSize()
                            + "D" + videoRecord.getDuration() + "-"
                            + videoRecord.getHeight() + "x" + videoRecord.getWidth()
                            + "f" + videoRecord.getTitle());
                    MainApplication.logEvent("FILE", useMuxer ? "Muxer" : "NoMuxer", "S" + videoRecord.getFileSize() + "D"
                            + videoRecord.getDuration() + "-"
                            + videoRecord.getHeight() + "x" + videoRecord.getWidth()
                            + "f" + videoRecord.getTitle());

                }
                mmr.release();
            }
        } catch (Exception e) {
            MainApplication.logException(e);
        }
    }


    /**
     * Unregisters the detector and clears the field, so startShakeDetection can create a new one
     * later.
     */
    public void dismissShakeDetector() {
        if (shakeDetector != null) {
            shakeDetector.unregister();
            shakeDetector = null;
        }
    }

    /**
     * Logs the count and stops the service; the count is used only in the log line. The receiver,
     * shake, red dot and time-limit stops all go through here, and the teardown itself happens in
     * onDestroy.
     */
    private void stopServiceWithCheck(int count) {
        DebugLog.debug(getClass().getSimpleName(), "stopServiceWithCheckVideo" + count);
        stopSelf();
    }

    public void onDrawMenuShown() {
    }

    /**
     * Set by prepareOutputFileBase when the configured folder was external and not writable, so an
     * app-specific folder was used; finishOutputFile then copies the result into the configured
     * folder.
     */
    private boolean savedToExternal;

    /**
     * Full path without extension; getOutputPath and getSegmentOutputPath build the file names
     * from it.
     */
    private String outputBaseName;

    /**
     * True when either side of a WxH string is at most sizeMin, so 854x480 counts as smaller for
     * 480. An empty string returns false; a malformed one throws to the caller.
     */
    private boolean isResolutionSmaller(String resolutionText, int sizeMin) {
        if (!resolutionText.equals("")) {
            String[] resolution = resolutionText.split("x");
            if (Integer.parseInt(resolution[0]) <= sizeMin || Integer.parseInt(resolution[1]) <= sizeMin) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors the default display into the MediaRecorder's input surface at the video size and
     * screen density. It needs a prepared recorder, and throws an Error without one, and a live
     * projection; without a projection it opens ErrorActivity, stops the service and returns null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private VirtualDisplay createVirtualDisplay() {
        if (mediaRecorder == null) {
            DebugLog.error("com.jalrito.screenrecorder", "ERROR  createVirtualDisplay");
            throw new Error("ERROR  createVirtualDisplay");
        }

        if (mediaProjection == null) {
            Intent errorIntent = new Intent(MainService.this, ErrorActivity.class);
            errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            errorIntent.putExtra("TITLE", getString(R.string.this_app_not_work));
            errorIntent.putExtra(ServiceActions.messageExtra, getString(R.string.message_app_try_again));
            errorIntent.putExtra(ServiceActions.warningAction, true);
            startActivity(errorIntent);
            stopSelf();
            return null;
        }

        // AUTO_MIRROR makes the virtual display show the default display's content; no callback or
        // handler is attached.
        return mediaProjection.createVirtualDisplay("MainService",
                videoWidth, videoHeight, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mediaRecorder.getSurface(), null, null);
    }

    /**
     * Toggles the drawing overlay. From Android M on, overlay windows need the
     * draw-over-other-apps permission, so without it DrawOverLaysActivity opens and nothing is
     * toggled.
     */
    private void showDrawOverlay() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            //If the draw over permission is not available open the settings screen
            //to grant the permission.
            if (!Settings.canDrawOverlays(getApplicationContext())) {
                Intent drawIntent = new Intent(MainService.this, DrawOverLaysActivity.class);
                drawIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(drawIntent);
            } else {
                if (pencilLayout == null) {
                    addPencilOverlay();
                } else {
                    removePencilOverlay();
                }
            }
        } else {
            if (pencilLayout == null) {
                addPencilOverlay();
            } else {
                removePencilOverlay();
            }
        }

    }

    /**
     * Window type for the overlays: TYPE_PHONE up to API 25 and TYPE_APPLICATION_OVERLAY from API
     * 26, where apps can no longer use the older types for overlays.
     */
    public static int overlayWindowType() {
        int result = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            result = WindowManager.LayoutParams.TYPE_PHONE;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return result;
    }

    /**
     * Same API split as overlayWindowType, but TYPE_SYSTEM_ERROR below API 26 for the magic
     * button.
     */
    public static int magicOverlayWindowType() {
        int result = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            result = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        return result;
    }

    public static MainService getInstance() {
        if (instance == null) {
            instance = new MainService();
        }
        return instance;
    }


    /**
     * Example: a base of folder/VScreen_ plus the stamp gives the same path with .mp4 appended.
     */
    private String getOutputPath() {
        return outputBaseName + ".mp4";
    }


    /**
     * Picks the folder and the time-stamped base name for this recording. It creates the
     * configured folder if needed. If that folder is on external storage and a test file there
     * can't be written, it switches to an app-specific Movies folder on external storage and sets
     * savedToExternal. The name is VScreen_ followed by a yyyyMMdd_HHmmss stamp. Returns null when
     * a needed folder can't be created.
     */
    private String prepareOutputFileBase() {
        File outFolder = new File(settings.getVideoFolder());
        if (!outFolder.exists() && !FileUtils.createDirectory(outFolder, getApplicationContext())) {
            DebugLog.error("com.jalrito.screenrecorder", "failed to create directory");
            return null;
        }
        if (FileUtils.isExternalFolder(outFolder, getApplicationContext()) &&
                !FileUtils.canWriteTo(new File(settings.getVideoFolder() + File.separator + "tmp.tmp"))) {
            DebugLog.verbose(getClass().getSimpleName(), "cant write" + settings.getVideoFolder());
            // The loop does not break, so when several entries pass isExternalFolder, the last one
            // becomes the output folder.
            for (File file : getApplicationContext().getExternalFilesDirs(Environment.DIRECTORY_MOVIES)) {
                if (FileUtils.isExternalFolder(file, getApplicationContext())) {
                    DebugLog.verbose(getClass().getSimpleName(), "convert folder" + file.getAbsolutePath());
                    if (!file.exists() && !FileUtils.createDirectory(file, getApplicationContext())) {
                        DebugLog.error("com.jalrito.screenrecorder", "failed to create directory");
                        return null;
                    }

                    savedToExternal = true;
                    outFolder = file;
                }
            }
        }

        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String baseName = outFolder.getPath() + File.separator + "VScreen_" + timeStamp;
        DebugLog.verbose("com.jalrito.screenrecorder", toString() + "getOutputMediaFile : " + baseName);
        return baseName;
    }

    @Override
    public IBinder onBind(Intent intent) {
        DebugLog.verbose("com.jalrito.screenrecorder", "onBind");
        // Every client gets the same binder instance.
        return binder;
    }

    public void onDrawMenuHidden() {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The orientation must be updated first, because both setup methods read it to pick the
        // position set.
        updateOrientation();
        setupOverlays();
        // The timer, red dot and magic button belong to a recording; a preview has none to move.
        if (!previewMode || recording)
            setupTimerOverlays();
    }

    /**
     * Sets up what every mode needs: settings, screen metrics for overlay sizing, resolution
     * candidates, the layout inflater, the control receiver and the foreground notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.debug(getClass().getSimpleName(), "CreateService");


        settings = new SettingsStore(getApplicationContext());

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        displayMetrics = new DisplayMetrics();
        // The metrics reflect the orientation at creation and are not refreshed later; the overlay
        // code only uses their minimum, which rotation does not change.
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        densityDpi = displayMetrics.densityDpi;
        screenWidthPx = displayMetrics.widthPixels;
        screenHeightPx = displayMetrics.heightPixels;
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        if (null == displayManager) {
            throw new IllegalStateException("Cannot display manager?!?");
        }

        Display display = displayManager.getDisplay(Display.DEFAULT_DISPLAY);
        if (display == null) {
            throw new RuntimeException("No display found.");
        }
        // Candidates are derived from the screen size at creation and used as fallbacks by
        // initRecorder.
        resolutionCandidates = MediaUtils.getSupportedResolutions(screenWidthPx, screenHeightPx);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        IntentFilter filter = new IntentFilter();
        filter.addAction("main_service_api");
        if (settings.getStopOnSleep()) {
            DebugLog.verbose("com.jalrito.screenrecorder", "StopOnSleepCheck +  init");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
        }

        // RECEIVER_NOT_EXPORTED means that, apart from system broadcasts such as SCREEN_OFF, only
        // broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, controlReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // The service enters the foreground at creation, before any recording has started.
        showForegroundNotification();
    }

    /**
     * Tears down in order: the logo, banner, drawing and camera overlays; then, unless this was a
     * preview with nothing recording, the recording, the foreground state, queued segment work and
     * publication of the file; finally the receiver. Every step is inside one try, and any
     * exception is logged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.verbose("com.jalrito.screenrecorder", "onDestroyService");
        serviceRunning = false;
        try {


            removeLogoView();
            removeBannerView();


            removePencilOverlay();


            if (cameraController != null)
                cameraController.closeCamera();
            removeCameraView();
            // A pure preview has no recording, file or shake detector to clean up.
            if (!previewMode || recording) {
                cleanUpRecording();
                stopForeground(true);

                // Segment tasks may still be queued. The executor is shut down and awaited without
                // a practical limit inside a BackgroundTask, and finishOutputFile runs in
                // onPostExecute whether the wait completed or was interrupted.
                if (executor != null && !executor.isShutdown()) {
                    TaskRunner taskRunner = TaskRunners.create();
                    taskRunner.prepare();
                    taskRunner.execute(new BackgroundTask<Boolean>() {
                        @Override
                        protected Boolean doInBackground() {
                            MainService.this.executor.shutdown();

                            try {
                                MainService.this.executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                            } catch (InterruptedException e) {
                                MainApplication.logException(e);
                                return false;
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            finishOutputFile();
                            DebugLog.verbose("com.jalrito.screenrecorder", "finish all task");
                        }

                    });
                } else {
                    DebugLog.verbose("com.jalrito.screenrecorder", "dont need task");
                    finishOutputFile();
                }
                dismissShakeDetector();

            }

            unregisterReceiver(controlReceiver);
        } catch (Exception e) {
            MainApplication.logException(e);
        }
    }

    @Override
    public void onRebind(Intent intent) {
        DebugLog.verbose("com.jalrito.screenrecorder", "onRebind");
        super.onRebind(intent);
    }

    /**
     * Receives the capture grant and the mode, draws the logo, banner and camera overlays, and,
     * unless previewing, starts recording and shake detection. START_STICKY asks the system to
     * restart the service after it is killed.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        DebugLog.debug("com.jalrito.screenrecorder", "onStartCommandService" +
                "flags" + flags +
                "startId" + startId);

        // A start while already running is only logged; the new intent is still processed.
        if (serviceRunning) {
            MainApplication.logException(new Exception("Service Not STOP, TRy Stop first"));
        }


        try {
            // After a sticky restart the system may pass a null intent; the failure is then caught
            // and the earlier projection fields are kept.
            projectionIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            projectionResultCode = intent.getIntExtra("RESULT_CODE", 0);
        } catch (Exception e) {
            MainApplication.logException(e);
        }
        serviceRunning = true;
        updateOrientation();
        if (intent != null) {
            previewMode = "preview".equals(intent.getStringExtra("mode"));
        }

        // Overlays are drawn in both preview and recording modes.
        setupOverlays();

        if (!previewMode) {
            startTimeMillis = System.currentTimeMillis();
            startScreenRecord();
            if (settings.getStopOnShake()) {
                startShakeDetection();
            }
        }

        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DebugLog.verbose("com.jalrito.screenrecorder", "onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * The time is in seconds and formatDuration receives milliseconds. Example: 75 becomes 75000.
     */
    private void updateTimerText(long nowTime) {
        timerText.setText(MediaUtils.formatDuration(nowTime * 1000));
    }


    /**
     * Progress from BaseScreenRecorder is forwarded only while recording, so nothing is reported
     * during a pause.
     */
    private void onRecordingTimeStep(long elapsedSeconds) {
        if (recording)
            sendTimeProgress(elapsedSeconds);
    }

    /**
     * Muxer mode pauses the same recorder and file. Non-muxer mode closes the file and releases
     * the display, then raises segmentIndex so the next resume writes a new segment file.
     */
    private void pauseRecording() {
        DebugLog.debug(getClass().getSimpleName(), "pauseRecording checkMuxer" + useMuxer);
        if (useMuxer) {
            if (videoRecorder != null) {
                videoRecorder.pauseRecording();
                setRecordingState(false);
                showForegroundNotification();
            }
        } else {
            stopMediaRecorder();
            releaseVirtualDisplay();
            segmentIndex++;
        }
    }

    /**
     * Creates and prepares a MediaRecorder with video from a surface and optional microphone
     * audio, writing to the main file for segment 0 and to the segment file after that. h264 picks
     * H.264 over MPEG-4 SP, and a null bitRate or frameRate leaves that encoder default. It
     * returns true after prepare() succeeds and writes any fallback values back into settings, so
     * later starts begin from what worked. On total failure it opens ErrorActivity, stops the
     * service and returns false.
     */
    private boolean initRecorder(boolean h264, Integer bitRate, Integer frameRate, String resolution) {
        DebugLog.verbose("MainService", "BitRate: " + bitRate);
        DebugLog.verbose("MainService", "FrameRate: " + frameRate);
        DebugLog.verbose("MainService", "resolution: " + resolution);
        parseResolution(resolution);

        try {
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires the sources to be set before setOutputFormat, and the
            // encoders and sizes after it.
            if (settings.getRecordSoundCheck()) {
                mediaRecorder.setAudioSource(settings.getMicrophone());
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
                @Override
                public void onError(MediaRecorder mr, int what, int extra) {
                    MainApplication.logExceptionWithDetails(new Exception("mMediaRecorder.setOnErrorListener"), "MEDIA_RECORDER_ERROR_" + what, "mMediaRecorder.setOnErrorListener");
                    // A runtime recorder error is logged with its code and ends the service.
                    stopSelf();
                }
            });
            mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {

                }
            });

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

            mediaRecorder.setOutputFile((segmentIndex == 0) ? getOutputPath() : getSegmentOutputPath());
            mediaRecorder.setVideoSize(videoWidth, videoHeight);
            if (h264 == true) {
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            } else {
                mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
            }

            if (settings.getRecordSoundCheck()) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
                int audioBitrate = settings.getSoundQuality();
                // A stored 0 leaves the audio bit rate at the encoder default; otherwise it is
                // multiplied by 1024, so 128 becomes 131072.
                if (audioBitrate != 0) {
                    mediaRecorder.setAudioEncodingBitRate(audioBitrate * 1024);
                }
            }


            if (bitRate != null) {
                mediaRecorder.setVideoEncodingBitRate(bitRate);
            }
            if (frameRate != null) {
                mediaRecorder.setVideoFrameRate(frameRate);
            }

            // Capture rate is the frame rate setting divided by the time-lapse factor. Example: 30
            // with a factor of 2 captures 15 frames per second, which play back at twice the
            // speed.
            if (settings.getTimeLapse() != 1.0) {
                mediaRecorder.setCaptureRate(settings.getFrameRate() / settings.getTimeLapse());
            }

            mediaRecorder.prepare();
            // Settings are written only after prepare() succeeds, so a fallback that worked
            // becomes the stored choice.
            if (bitRate != null && bitRate.intValue() != settings.getBitRate())
                settings.setBitRate(bitRate);
            if (frameRate != null && frameRate.intValue() != settings.getFrameRate())
                settings.setFrameRate(frameRate);
            if (!resolution.equals(settings.getVideoResolution()))
                settings.setVideoResolution(resolution);
        } catch (Exception e) {
            // Fallback ladder for when setup or prepare() fails. The tiers run 720, 480, 320, 240,
            // then 144 px, and a tier applies only while both sides exceed its limit. Within a
            // tier the steps are tried in order: a smaller candidate resolution, then the MPEG-4
            // SP encoder, then lower bit rates, then defaults. Each step is a recursive call, and
            // each call re-parses its resolution into videoWidth and videoHeight. The next failure
            // therefore tests the dimensions of that attempt. The failed recorder is released
            // first, as each attempt makes a new one.
            DebugLog.error("MainService", "error" + e.getMessage());
            if (mediaRecorder != null)
                mediaRecorder.release();
            // TRY ANOTHER RESOLUTION FIRST
            if (videoWidth > 720 && videoHeight > 720) {
                // Example: 1920x1080 has both sides above 720, so every failure at that size jumps
                // to the first candidate with a side of 720 or less, using the stored bit and
                // frame rates.
                for (String reso : resolutionCandidates) {
                    if (isResolutionSmaller(reso, 720)) {
                        return initRecorder(true, settings.getBitRate(), settings.getFrameRate(), reso);
                    }
                }
            }
            // Each bit-rate step passes true again, so the next failure tries MPEG-4 SP at that
            // rate first. For 1280x720 starting with H.264 at 8000000, the order is H.264 8000000,
            // SP 8000000, H.264 3000000 at 25, SP 3000000 at 25, H.264 1000000 at 24, SP 1000000
            // at 24, H.264 with defaults, then SP with defaults, before a candidate of 480 or
            // less.
            if (videoWidth > 480 && videoHeight > 480 && h264 == true) {
                return initRecorder(false, bitRate, frameRate, resolution);
            }
            if (videoWidth > 480 && videoHeight > 480 && bitRate != null && bitRate >= 4000000) {
                return initRecorder(true, 3000000, 25, resolution);
            }
            if (videoWidth > 480 && videoHeight > 480 && bitRate != null && bitRate >= 3000000) {
                return initRecorder(true, 1000000, 24, resolution);
            }
            if (videoWidth > 480 && videoHeight > 480 && bitRate != null && bitRate >= 1000000) {
                return initRecorder(true, null, null, resolution);
            }
            if (videoWidth > 480 && videoHeight > 480) {
                for (String reso : resolutionCandidates) {
                    if (isResolutionSmaller(reso, 480)) {
                        return initRecorder(true, settings.getBitRate(), settings.getFrameRate(), reso);
                    }
                }
            }
            if (videoWidth > 320 && videoHeight > 320 && h264 == true) {
                return initRecorder(false, bitRate, frameRate, resolution);
            }
            if (videoWidth > 320 && videoHeight > 320 && bitRate != null && bitRate >= 4000000) {
                return initRecorder(true, 3000000, 25, resolution);
            }
            if (videoWidth > 320 && videoHeight > 320 && bitRate != null && bitRate >= 3000000) {
                return initRecorder(true, 1000000, 24, resolution);
            }
            if (videoWidth > 320 && videoHeight > 320 && bitRate != null && bitRate >= 1000000) {
                return initRecorder(true, null, null, resolution);
            }
            if (videoWidth > 320 && videoHeight > 320) {
                for (String reso : resolutionCandidates) {
                    if (isResolutionSmaller(reso, 320)) {
                        parseResolution(reso);
                        return initRecorder(true, settings.getBitRate(), settings.getFrameRate(), reso);
                    }
                }
            }
            if (videoWidth > 240 && videoHeight > 240 && h264 == true) {
                return initRecorder(false, bitRate, frameRate, resolution);
            }
            if (videoWidth > 240 && videoHeight > 240 && bitRate != null && bitRate >= 4000000) {
                return initRecorder(true, 3000000, 25, resolution);
            }
            if (videoWidth > 240 && videoHeight > 240 && bitRate != null && bitRate >= 3000000) {
                return initRecorder(true, 1000000, 24, resolution);
            }
            if (videoWidth > 240 && videoHeight > 240 && bitRate != null && bitRate >= 1000000) {
                return initRecorder(true, null, null, resolution);
            }
            // From the 240 tier down, a null bit rate, meaning defaults already failed, gets one
            // more try at 512000 and 15 fps.
            if (videoWidth > 240 && videoHeight > 240 && bitRate == null) {
                return initRecorder(true, 512 * 1000, 15, resolution);
            }
            if (videoWidth > 240 && videoHeight > 240) {
                for (String reso : resolutionCandidates) {
                    if (isResolutionSmaller(reso, 240)) {
                        parseResolution(reso);
                        return initRecorder(true, settings.getBitRate(), settings.getFrameRate(), reso);
                    }
                }
            }
            if (videoWidth > 144 && videoHeight > 144 && h264 == true) {
                return initRecorder(false, bitRate, frameRate, resolution);
            }
            if (videoWidth > 144 && videoHeight > 144 && bitRate != null && bitRate >= 4000000) {
                return initRecorder(true, 3000000, 25, resolution);
            }
            if (videoWidth > 144 && videoHeight > 144 && bitRate != null && bitRate >= 3000000) {
                return initRecorder(true, 1000000, 24, resolution);
            }
            if (videoWidth > 144 && videoHeight > 144 && bitRate != null && bitRate >= 1000000) {
                return initRecorder(true, null, null, resolution);
            }
            if (videoWidth > 144 && videoHeight > 144 && bitRate == null) {
                return initRecorder(true, 512 * 1000, 15, resolution);
            }

            e.printStackTrace();
            DebugLog.error("com.jalrito.screenrecorder", "ERROR initRecorder  " + e.getMessage());

            Intent intentError = new Intent(MainService.this, ErrorActivity.class);
            intentError.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The message is chosen by cause: a failed microphone source, an output path that is
            // writable, so a generic message, or a path that isn't.
            if ("setAudioSource failed.".equals(e.getMessage())) {
                intentError.putExtra("TITLE", getString(R.string.this_app_not_work));
                intentError.putExtra(ServiceActions.messageExtra, getOutputPath() + " - " + getString(R.string.message_cannot_microphone));
            } else if (MediaUtils.isPathWritable(getOutputPath())) {
                intentError.putExtra("TITLE", getString(R.string.this_app_not_work));
                intentError.putExtra(ServiceActions.messageExtra, getString(R.string.message_app_not_work));
            } else {
                intentError.putExtra("TITLE", getString(R.string.this_app_not_work));
                intentError.putExtra(ServiceActions.messageExtra, getOutputPath() + " - " + getString(R.string.message_file_error));
            }
            startActivity(intentError);
            stopSelf();
            return false;
        }
        return true;
    }

    /**
     * Each remove method detaches its overlay if attached and nulls the field, so it can be called
     * any number of times and the next setup call adds a fresh view.
     */
    private void removeBannerView() {
        if (bannerLayout != null) {
            windowManager.removeView(bannerLayout);
            bannerLayout = null;
        }
    }

    private void removeCameraView() {
        if (cameraLayout != null) {
            windowManager.removeView(cameraLayout);
            cameraLayout = null;
        }
    }

    private void removeCountDownView() {
        if (countDownLayout != null) {
            windowManager.removeView(countDownLayout);
            countDownLayout = null;
        }
    }

    private void removeLogoView() {
        if (logoLayout != null) {
            windowManager.removeView(logoLayout);
            logoLayout = null;
        }
    }

    private void removeMagicButton() {
        if (magicButtonLayout != null) {
            windowManager.removeView(magicButtonLayout);
            magicButtonLayout = null;
        }
    }

    private void removeRedDotView() {
        if (redDotLayout != null) {
            windowManager.removeView(redDotLayout);
            redDotLayout = null;
        }
    }

    private void removeTimerView() {
        if (timerLayout != null) {
            windowManager.removeView(timerLayout);
            timerLayout = null;
        }
    }

    /**
     * Uses the stored settings as the first attempt; initRecorder's fallbacks start from there.
     */
    private Boolean initRecorderDefault() {
        return initRecorder(true, settings.getBitRate(), settings.getFrameRate(), settings.getVideoResolution());
    }


    /**
     * Ignored unless serviceRunning is set. Muxer mode resumes the same recorder and file.
     * Non-muxer mode prepares a new recorder, which writes to the segment path because
     * pauseRecording raised segmentIndex, starts it and then creates a new virtual display.
     */
    private void resumeRecording() {
        DebugLog.debug(getClass().getSimpleName(), "resumeRecording serviceRunning" + serviceRunning);
        if (serviceRunning) {
            if (useMuxer) {
                if (videoRecorder != null) {
                    videoRecorder.resumeRecording();
                    setRecordingState(true);
                    showForegroundNotification();
                }
            } else {
                if (initRecorderDefault()) {
                    startMediaRecorder();
                    createVirtualDisplayForRecorder();
                }
            }
        }
    }


    /**
     * Broadcasts STATUS_STARTED or STATUS_PAUSED and starts or clears the dot's blinking. The
     * notification is not rebuilt here; callers run showForegroundNotification afterwards so its
     * buttons match.
     */
    private void setRecordingState(boolean recording) {
        this.recording = recording;
        Intent intent = new Intent();
        intent.setAction(ServiceActions.actionStatusService);
        intent.putExtra(ServiceActions.statusExtra, recording ? "STATUS_STARTED" : "STATUS_PAUSED");
        sendBroadcast(intent);
        if (settings.getRedBlinkingDot() && redDotLayout != null && redDotImage != null) {
            if (recording) {
                redDotImage.startAnimation(MediaUtils.createBlinkAnimation());
            } else {
                redDotImage.clearAnimation();
            }
        }
    }

    /**
     * Builds the ongoing notification and calls startForeground with it. Without notification
     * control it only opens MainActivity; with it, it also carries Pause or Resume, Draw and Stop
     * buttons that send main_service_api broadcasts to controlReceiver. It is rebuilt after every
     * state change.
     */
    private void showForegroundNotification() {
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Tapping the notification reopens MainActivity as a fresh task.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap icon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.mipmap.ic_launcher)).getBitmap();

        NotificationManager mNotifyMgr =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);


        String channelId = "foreground_screen.recorder";
        NotificationCompat.Builder noficationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel with an id that already exists does not add a second one, so this
            // runs on every rebuild.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Name", NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyMgr.createNotificationChannel(notificationChannel);
            noficationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
        } else {
            noficationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        }

        if (!settings.getControlByNotification()) {
            noficationBuilder.setLargeIcon(icon);
            noficationBuilder.setSmallIcon(R.drawable.ic_videocam_white_24dp);
            noficationBuilder.setContentTitle(getString(R.string.app_name));
            noficationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            noficationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
            noficationBuilder.setWhen(System.currentTimeMillis());
            noficationBuilder.setContentText(getResources().getString(R.string.screen_record_running));
            noficationBuilder.setContentIntent(pendingIntent);
        } else {
            Intent playPauseIntent = new Intent();
            playPauseIntent.setAction("main_service_api");
            // The button sends the action opposite to the current state.
            playPauseIntent.putExtra("CONTROL_SERVICE", recording ? "PAUSE" : "RESUME");
            playPauseIntent.putExtra("ACTION_IN_NOTIFICATION", true);


            // Request codes 1, 2 and 3 keep the three broadcasts apart. FLAG_UPDATE_CURRENT
            // replaces the extras of an existing play/pause PendingIntent, so its CONTROL_SERVICE
            // follows the current state.
            PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent drawIntent = new Intent();
            drawIntent.setAction("main_service_api");
            drawIntent.putExtra("CONTROL_SERVICE", "DRAW");
            drawIntent.putExtra("ACTION_IN_NOTIFICATION", true);

            PendingIntent drawPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 2, drawIntent, PendingIntent.FLAG_UPDATE_CURRENT);


            Intent stopIntent = new Intent();
            stopIntent.setAction("main_service_api");
            stopIntent.putExtra("CONTROL_SERVICE", "STOP");
            stopIntent.putExtra("ACTION_IN_NOTIFICATION", true);


            PendingIntent stopPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 3, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            noficationBuilder.setLargeIcon(icon);
            noficationBuilder.setSmallIcon(R.drawable.ic_videocam_white_24dp);
            noficationBuilder.setContentTitle(getString(R.string.app_name));
            // The controlled notification hides its content on the lock screen, unlike the plain
            // one, which is public.
            noficationBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            noficationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            noficationBuilder.addAction(recording ? R.drawable.ic_pause_white_24dp : R.drawable.ic_play_arrow_white_24dp,
                    getString(recording ? R.string.pause : R.string.resume), playPausePendingIntent);
            noficationBuilder.addAction(R.drawable.ic_edit_white_24dp,
                    getString(R.string.draw), drawPendingIntent);
            noficationBuilder.addAction(R.drawable.ic_stop_white_24dp,
                    getString(R.string.stop), stopPendingIntent);
            noficationBuilder.setWhen(System.currentTimeMillis());
            noficationBuilder.setContentText(getResources().getString(R.string.screen_record_running));
            noficationBuilder.setContentIntent(pendingIntent);


        }
        Notification notification = noficationBuilder.build();
        notification.flags = Notification.FLAG_FOREGROUND_SERVICE;

        // Using id 14 on every call replaces the shown notification instead of adding another.
        startForeground(14, notification);
    }

    /**
     * Reports the result to the user. An empty file is logged, removed and answered with an error
     * whose text depends on elapsed time and mode. Otherwise the file's info is logged and a
     * high-importance notification offers open, share and edit actions.
     */
    private void sendSuccessNotification(File file) {
        DebugLog.verbose(getClass().getSimpleName(), "sendNotificationSuccessFile" + file.getAbsolutePath()
                + (System.currentTimeMillis() - startTimeMillis));
        if (file.length() == 0) {
            MainApplication.logExceptionWithDetails(new Exception("sendNotificationSuccessFile file"),
                    (useMuxer ? "Muxer" : "NoMuxer"), "time start to stop" + (System.currentTimeMillis() - startTimeMillis));
            // Example: an empty file 8000 ms after the last start gets the mode-specific failure
            // message, while one at 3000 ms gets the try-again message.
            if (System.currentTimeMillis() - startTimeMillis > 5000) {
                if (useMuxer) {
                    Intent intentError = new Intent(MainService.this, ErrorActivity.class);
                    intentError.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentError.putExtra("TITLE", getString(R.string.app_name));
                    intentError.putExtra(ServiceActions.messageExtra, getString(R.string.device_not_support_advance_mode));
                    startActivity(intentError);
                } else {
                    Intent errorIntent = new Intent(MainService.this, ErrorActivity.class);
                    errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    errorIntent.putExtra("TITLE", getString(R.string.app_name));
                    errorIntent.putExtra(ServiceActions.messageExtra, getString(R.string.screen_recording_fail));
                    startActivity(errorIntent);
                }
            } else {
                Intent errorIntent = new Intent(MainService.this, ErrorActivity.class);
                errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                errorIntent.putExtra("TITLE", getString(R.string.app_name));
                errorIntent.putExtra(ServiceActions.messageExtra, getString(R.string.message_app_try_again));
                startActivity(errorIntent);
            }

            try {
                // Empty output is deleted; a failure to delete is ignored.
                file.delete();
            } catch (Exception e) {

            }

            return;
        } else {
            // Logs duration and dimensions before the notification is built.
            registerVideoInfo(file);
            Intent intent = new Intent(MainService.this, MainActivity.class);
            intent.putExtra(ServiceActions.statusExtra, "STATUS_FINISHED");
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(MainService.this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager mNotifyMgr =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Intent shareIntent = new Intent(MainService.this, ShowVideoEdited.class);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.putExtra("VIDEO_PATH", file.getAbsolutePath());
            // Distinct request codes (0, 5, 6) keep the open, share and edit PendingIntents
            // separate. FLAG_ONE_SHOT lets each be used once; FLAG_UPDATE_CURRENT puts this
            // recording's path into one still unused from an earlier recording.
            PendingIntent sharePendingIntent = PendingIntent.getActivity(MainService.this, 5, shareIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Intent showIntent = new Intent(MainService.this, EditVideoActivity.class);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            showIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            showIntent.putExtra("VIDEO_PATH", file.getAbsolutePath());
            PendingIntent showPendingIntent = PendingIntent.getActivity(MainService.this, 6, showIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap icon = ((BitmapDrawable) ContextCompat.getDrawable(this, R.mipmap.ic_launcher)).getBitmap();

            NotificationManager successNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // A separate high-importance channel lets the success notification alert on its own.
            String channelId = "foreground_screen.recorder.success";
            NotificationCompat.Builder noficationBuilder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Name", NotificationManager.IMPORTANCE_HIGH);
                successNotificationManager.createNotificationChannel(notificationChannel);

                noficationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
            } else {
                noficationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            }
            noficationBuilder.setLargeIcon(icon);
            noficationBuilder.setSmallIcon(R.drawable.ic_videocam_white_24dp);
            noficationBuilder.setContentTitle(getString(R.string.recording_finished));
            noficationBuilder.setWhen(System.currentTimeMillis());
            noficationBuilder.setAutoCancel(true);
            noficationBuilder.addAction(R.drawable.ic_share_white_24dp, getString(R.string.share), sharePendingIntent);
            noficationBuilder.addAction(R.drawable.ic_edit_white_24dp, getString(R.string.edit_video), showPendingIntent);
            // The name comes from getOutputPath(), which matches the copied file because the copy
            // keeps the name.
            noficationBuilder.setContentText(getString(R.string.touch_to_open, new File(getOutputPath()).getName()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                noficationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            noficationBuilder.setContentIntent(pendingIntent);
            // The content intent doubles as the full-screen intent.
            noficationBuilder.setFullScreenIntent(pendingIntent, true);
            Notification notification = noficationBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            // Id 15 differs from the foreground id 14, so stopForeground(true) in onDestroy does
            // not remove this notification.
            mNotifyMgr.notify(15, notification);
        }
    }

    /**
     * Stops and drops the muxer recorder. The null check makes a second call, as from both
     * ProjectionCallback and cleanUpRecording, do nothing.
     */
    public void stopRecording() {
        DebugLog.debug(getClass().getSimpleName(), "stopRecordingPedro");
        if (videoRecorder != null) {
            videoRecorder.stopRecord();
            videoRecorder = null;
            setRecordingState(false);
            showForegroundNotification();
        }
    }


    /**
     * Rebuilds the control panel parameters and applies them only when the panel is attached: true
     * gives wrap size, false a 56-unit square scaled by scaleForDensity.
     */
    public void setupPencilControlLayout(boolean expand) {
        setupPencilControlParams(expand);
        if (windowManager != null && pencilControlLayout != null)
            windowManager.updateViewLayout(pencilControlLayout, pencilControlParams);
    }

    /**
     * Switches the drawing layer between full screen and 1x1 and applies it only when the layer is
     * attached.
     */
    public void updatePencilLayout(boolean fullScreen) {
        setupPencilLayoutParams(fullScreen);
        if (windowManager != null && pencilLayout != null)
            windowManager.updateViewLayout(pencilLayout, pencilParams);
    }

    private void setupPencilLayoutParams(boolean fullScreen) {
        if (fullScreen) {
            pencilParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            pencilParams.gravity = Gravity.TOP | Gravity.START;
        } else {
            // A 1x1 window keeps the view attached while covering almost nothing.
            // FLAG_NOT_FOCUSABLE also makes the window not touch-modal, so touches outside it
            // reach the apps beneath.
            pencilParams = new WindowManager.LayoutParams(
                    1,
                    1,
                    MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            pencilParams.gravity = Gravity.TOP | Gravity.START;
        }
    }

    private void setupPencilControlParams(boolean wrapContent) {
        if (wrapContent) {
            pencilControlParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // Corner value 4 anchors the panel top-end; every other value anchors it top-start.
            if (settings.getCornerPencilControl() == 4) {
                pencilControlParams.gravity = Gravity.TOP | Gravity.END;
            } else {
                pencilControlParams.gravity = Gravity.TOP | Gravity.START;
            }
        } else {
            pencilControlParams = new WindowManager.LayoutParams(
                    MediaUtils.scaleForDensity(56, getApplicationContext()), MediaUtils.scaleForDensity(56, getApplicationContext()),
                    MainService.overlayWindowType(), WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);

            if (settings.getCornerPencilControl() == 4) {
                pencilControlParams.gravity = Gravity.TOP | Gravity.END;
            } else {
                pencilControlParams.gravity = Gravity.TOP | Gravity.START;
            }
        }
    }

    /**
     * Example: with segmentIndex 2 the base gets 2.mp4 appended, next to the main file's .mp4.
     */
    private String getSegmentOutputPath() {
        return outputBaseName + segmentIndex + ".mp4";
    }

    /**
     * Releases the controller first, then detaches the control panel and the drawing layer.
     * Nothing happens when the layer is not attached.
     */
    public void removePencilOverlay() {
        if (pencilLayout != null) {
            if (pencilController != null) {
                pencilController.release();
            }
            if (pencilControlLayout != null) {
                windowManager.removeView(pencilControlLayout);
                pencilControlLayout = null;
            }
            windowManager.removeView(pencilLayout);
            pencilLayout = null;
        }
    }

    /**
     * Unregisters the callback before stopping, so ProjectionCallback.onStop does not run for this
     * stop. Clearing projectionIntent means the next recording needs a new grant.
     */
    public void destroyMediaProjection() {
        DebugLog.debug(getClass().getSimpleName(), "destroyMediaProjection");
        if (mediaProjection != null) {
            mediaProjection.unregisterCallback(projectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            projectionIntent = null;
        }
        DebugLog.verbose("com.jalrito.screenrecorder", "MediaProjection Stopped");
    }

    /**
     * Builds the projection from the stored grant on first use and reuses it afterwards; without a
     * stored intent it returns the current value, which may be null.
     */
    public MediaProjection getMediaProjection() {
        if (projectionIntent != null && mediaProjection == null) {
            mediaProjection = getProjectionManager().getMediaProjection(projectionResultCode, projectionIntent);
        }

        return mediaProjection;
    }

    public Intent getProjectionIntent() {
        return projectionIntent;
    }

    /**
     * Capture grant from the EXTRA_INTENT extra of the start intent; cleared once the projection
     * is destroyed or stopped.
     */
    private Intent projectionIntent;
    /**
     * Result code from the RESULT_CODE extra, 0 when it is absent; used with projectionIntent to
     * build the projection.
     */
    private int projectionResultCode;


}
