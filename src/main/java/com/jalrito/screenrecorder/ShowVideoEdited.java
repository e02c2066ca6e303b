/*
 * Shows a screen recording, trimming it first when asked, and lets the user share or play it. When
 * the intent carries an output path, the activity checks write access to that folder. It then runs
 * a background task that crops every track of the source MP4 to each requested time range, joins
 * the pieces and writes the result, showing the written percentage in the toolbar title. On
 * success the file goes to the media scanner and its details are displayed; on failure the partial
 * file is deleted and an error screen opens. Without an output path, the source's details are
 * shown at once.
 */
package com.jalrito.screenrecorder;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.coremedia.iso.boxes.Box;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.googlecode.mp4parser.BasicContainer;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.jalrito.advertisement.ads.AdPagerAdapter;
import com.jalrito.advertisement.ads.AdSessionManager;
import com.jalrito.advertisement.ads.InterstitialAdManager;
import com.jalrito.screenrecorder.model.Result;
import com.jalrito.screenrecorder.model.VideoRecord;
import com.jalrito.screenrecorder.storage.FileUtils;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.screenrecorder.storage.StorageAccessHelper;
import com.jalrito.utilscommon.BaseActivity;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.ServiceActions;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.log.RecommendManager;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShowVideoEdited extends BaseActivity{
    /**
     * Request code used for both the share and the play intents, so returning from either one goes
     * through the same interstitial ad check in onActivityResult.
     */
    private int REQUEST_SHARE_OR_PLAY = 125;
    private CoordinatorLayout coordinatorLayout;
    private ImageView shareButton, saveButton, facebookButton, messengerButton, youtubeButton, twitterButton, instagramButton, whatsAppButton, emailButton;
    private InterstitialAdManager adManager;
    /**
     * currentPath stays null until displayVideoInfo runs, and shareVideo treats null as meaning
     * the cut is not finished yet; videoPath is the source file and finalPath the trim target.
     */
    private String currentPath, videoPath, finalPath;
    /**
     * Each entry is a [start, end] pair in milliseconds, parsed from the JSON extra in onCreate
     * and handed unchanged to the trim task.
     */
    private List<Integer[]> trimRanges;
    private ProgressBar progressBar;
    private FloatingActionButton fab;
    private AdSessionManager adSessionManager;
    private LinearLayout contentLayout;
    private ImageView thumbnailView;
    private TextView filePathText;
    private TextView fileNameText;
    private TextView fileSizeText;
    private TextView fileLastModifiedText;
    private TextView fileDurationText;
    private TextView fileResolutionText;
    private StorageAccessHelper storageHelper;
    /**
     * Kept as a field so the back-press dialog can cancel it and the progress runnable in
     * trimVideo can publish through it.
     */
    private TrimVideoTask trimTask;
    /**
     * Created in startTrimming on the main thread, so the progress runnable posted from the
     * background thread runs on the main thread. Every code path that ends the trim removes its
     * callbacks to stop the 300 ms loop.
     */
    private Handler handler;
    private AdPagerAdapter adPagerAdapter;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from a share or play intent may show an interstitial and start a new ad
        // session; in that case the method returns early and the request-code-3 branch below is
        // skipped.
        if (requestCode == REQUEST_SHARE_OR_PLAY) {
            if (adManager != null && adManager.shouldShow(adSessionManager)) {
                adManager.show();
                adSessionManager.startSession();
                return;
            }
        }
        // After the storage helper records the returned grant, trimming is attempted again, and
        // startTrimming re-checks the access state.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            storageHelper.handleResultIntent(data);
            startTrimming();
        }
    }

    @Override
    public void onBackPressed() {
        // The confirmation dialog appears only while the trim task is actually running; in any
        // other state the back press goes straight to the default handling.
        if (trimTask != null && trimTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
            MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
            dialogBuilder.title(R.string.warning);
            dialogBuilder.content(R.string.warning_cancel_video);
            dialogBuilder.positiveText(R.string.ok);
            dialogBuilder.negativeText(R.string.cancel);
            dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The progress loop is stopped first so it does not keep posting to a task
                    // being cancelled. The half-written output is then deleted, so a later
                    // startTrimming does not find an existing file and skip the cut.
                    handler.removeCallbacksAndMessages(null);
                    trimTask.cancel(true);
                    if (finalPath != null) {
                        new File(finalPath).delete();
                    }
                    finish();
                }
            });
            dialogBuilder.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_video_edited_layout);
        setupToolbar(getString(R.string.share_video));

        if (toolbar != null && getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setElevation(20.0f);
        }

        coordinatorLayout = findViewById(R.id.coordinator);
        adSessionManager = new AdSessionManager(this);
        prefs = new SettingsStore(this);
        storageHelper = new StorageAccessHelper(this);
        // A denied write to the output folder leaves an indefinite snackbar whose retry action
        // calls startTrimming again, which re-runs the access check.
        storageHelper.setListener(new StorageAccessHelper.AccessDeniedListener() {
            @Override
            public void onDenied(String path) {
                Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.messager_cancel_write, path), Snackbar.LENGTH_INDEFINITE);
                snackbar.setAction(R.string.try_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startTrimming();
                    }
                });
                snackbar.show();
            }
        });
        adManager = new InterstitialAdManager(this);
        shareButton = findViewById(R.id.share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The generic share passes no package fragment, so no target app is forced.
                shareVideo(null);
            }
        });

        saveButton = findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving only reports where the file already lives; nothing is copied.
                Toast.makeText(ShowVideoEdited.this, currentPath, Toast.LENGTH_LONG).show();

            }
        });

        facebookButton = findViewById(R.id.facebook);
        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each social button passes a package-name fragment; shareVideo pins the intent to
                // an installed app whose package contains it.
                shareVideo("com.facebook.katana");
            }
        });

        messengerButton = findViewById(R.id.messager);
        messengerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo("com.facebook.orca");
            }
        });

        youtubeButton = findViewById(R.id.youtube);
        youtubeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo("com.google.android.youtube");
            }
        });


        twitterButton = findViewById(R.id.twitter);
        twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo("com.twitter.android");
            }
        });

        instagramButton = findViewById(R.id.instagram);
        instagramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo("com.instagram.android");
            }
        });


        whatsAppButton = findViewById(R.id.whatsApp);
        whatsAppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareVideo("com.whatsapp");
            }
        });

        emailButton = findViewById(R.id.email);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Email uses the same unfiltered share as the generic share button.
                shareVideo(null);
            }
        });

        contentLayout = findViewById(R.id.layoutContent);
        // Kept hidden until displayVideoInfo fills in the file details.
        contentLayout.setVisibility(View.GONE);
        fab = findViewById(R.id.fab);
        thumbnailView = findViewById(R.id.image);
        filePathText = findViewById(R.id.file_path);
        fileNameText = findViewById(R.id.file_name);
        fileSizeText = findViewById(R.id.file_size);
        fileDurationText = findViewById(R.id.file_duration);
        fileResolutionText = findViewById(R.id.file_resolution);
        fileLastModifiedText = findViewById(R.id.file_last_modified);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpagerForAds);
        // The ad pager is hidden for premium users and when no network is available; otherwise it
        // gets four pages and keeps two off-screen pages loaded.
        if (prefs.getPremium() || !RecommendManager.getInstance().isNetworkAvailable(this)) {
            pager.setVisibility(View.GONE);
        } else {
            pager.setVisibility(View.VISIBLE);
            pager.setClipToPadding(false);
            adPagerAdapter = new AdPagerAdapter(this, 4);
            pager.setAdapter(adPagerAdapter);
            pager.setOffscreenPageLimit(2);
        }

        videoPath = getIntent().getStringExtra("VIDEO_PATH");
        finalPath = getIntent().getStringExtra("VIDEO_FINAL");
        String json = getIntent().getStringExtra("VIDEO_LIST_TRIM");
        Gson gson = new Gson();
        // Gson turns the JSON extra into the list of [start, end] millisecond pairs; a missing
        // extra leaves trimRanges null.
        trimRanges = gson.fromJson(json, new TypeToken<List<Integer[]>>() {
        }.getType());

        progressBar = findViewById(R.id.progressBar);

        // A target path means a cut is requested; without one, the source video is shown as is and
        // the progress bar is hidden right away.
        if (finalPath != null) {
            startTrimming();
        } else {
            displayVideoInfo(videoPath);
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing handler callbacks here stops the progress runnable from touching a destroyed
        // activity if a trim is still running.
        if (adManager != null) {
            adManager.destroy();
        }
        if (handler != null){
            handler.removeCallbacksAndMessages(null);
        }
        if (adPagerAdapter != null) {
            adPagerAdapter.destroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (adManager != null) {
            adManager.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adManager != null) {
            // The ad manager first gets a chance to refresh an idle ad and then resumes, mirroring
            // the onPause call.
            adManager.refreshIfIdle(adSessionManager);
            adManager.onResume();
        }
    }

    /**
     * pkg is a lowercase substring matched against package names of activities that can take the
     * share intent; null sends the intent unfiltered.
     */
    private void shareVideo(String pkg) {
        if (currentPath != null) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            File file = new File(currentPath);
            Uri videoURI = null;
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(currentPath));
            if (mime == null) {
                mime = "video/*";
            }

            // From Android N on, a FileProvider content URI with a read grant is used, under the
            // authority "<package>.provider". If the provider does not cover the file, an
            // IllegalArgumentException is thrown and the share is abandoned with a message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    videoURI = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider", file);
                    shareIntent.setDataAndType(videoURI, mime);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(this, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                    MainApplication.logException(e);
                    return;
                }
            } else {
                videoURI = Uri.fromFile(file);
                shareIntent.setDataAndType(videoURI, mime);
            }

            shareIntent.putExtra(Intent.EXTRA_STREAM, videoURI);
            if (pkg != null) {
                // Each matching activity overwrites the package, so the last match in the query
                // result wins; with no match, the intent stays implicit.
                for (ResolveInfo resInfo : getPackageManager().queryIntentActivities(shareIntent, 0)) {
                    if (resInfo.activityInfo.packageName.toLowerCase().contains(pkg)) {
                        shareIntent.setPackage(resInfo.activityInfo.packageName);
                    }
                }
            }
            startActivityForResult(shareIntent, REQUEST_SHARE_OR_PLAY);
        } else {
            Toast.makeText(this, R.string.please_wait_cut_video, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the current video in an external player. A file the provider does not cover ends in
     * the cannot-play message; any other failure, including having no player app, ends in the
     * install-a-player message.
     */
    private void playVideo() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(currentPath);
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(currentPath));
            if (mime == null) {
                mime = "video/*";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri videoURI = FileProvider.getUriForFile(this,
                            getApplicationContext().getPackageName() + ".provider", file);
                    intent.setDataAndType(videoURI, mime);
                } catch (IllegalArgumentException e) {
                    Toast.makeText(this, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();
                    MainApplication.logException(e);
                    return;
                }
            } else {
                intent.setDataAndType(Uri.fromFile(file), mime);
            }

            // The same request code as sharing, so coming back from the player also goes through
            // the ad check.
            startActivityForResult(intent, REQUEST_SHARE_OR_PLAY);
        } catch (Exception e) {
            MainApplication.logExceptionWithDetails(e, getClass().getSimpleName(), "play");
            Toast.makeText(this, R.string.please_install_media_player, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up duration, width and height in the media store by the row whose DATA column equals
     * the absolute path kept in getTitle(). When no row matches or the query returns null, it
     * falls back to reading the file's own metadata.
     */
    private void loadMediaStoreInfo(VideoRecord video) {
        long start = System.currentTimeMillis();
        Uri uri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = {MediaStore.Video.VideoColumns._ID, MediaStore.Video.VideoColumns.DURATION,
                MediaStore.Video.VideoColumns.WIDTH, MediaStore.Video.VideoColumns.HEIGHT};

        // The selection argument is the absolute path, because displayVideoInfo stores the full
        // path in the title and only the file name in the path field.
        Cursor cursor = getContentResolver().query(uri, projection, MediaStore.Video.VideoColumns.DATA + " = ?", new String[]{video.getTitle()}, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                video.setDuration(cursor.getLong(cursor.getColumnIndexOrThrow(projection[1])));
                video.setWidth(cursor.getInt(cursor.getColumnIndexOrThrow(projection[2])));
                video.setHeight(cursor.getInt(cursor.getColumnIndexOrThrow(projection[3])));
                long finish = System.currentTimeMillis();
                long timeElapsed = finish - start;
                DebugLog.debug("ShowVideoEdited", "BenMark setInfo ContentResolver " + timeElapsed);
                cursor.close();
            } else {
                cursor.close();
                readMetadata(video);
            }
        } else {
            readMetadata(video);
        }

    }

    /**
     * Reads duration, height and width straight from the file; only non-empty values are set, so
     * fields the file lacks keep their previous values. Any failure is logged and leaves the
     * record as it was.
     */
    public void readMetadata(VideoRecord video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        if (video.getTitle() != null) {
            long start = System.currentTimeMillis();
            try {
                retriever.setDataSource(video.getTitle());
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                if (!TextUtils.isEmpty(time)) {
                    video.setDuration(Long.valueOf(time));
                }
                if (!TextUtils.isEmpty(height)) {
                    video.setHeight(Integer.valueOf(height));
                }

                if (!TextUtils.isEmpty(width)) {
                    video.setWidth(Integer.valueOf(width));
                }

            } catch (Exception e) {
                DebugLog.error("ShowVideoEdited", "ERROR: setInfo - " + e.getMessage());
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    DebugLog.error("ShowVideoEdited", "ERROR: release - " + e.getMessage());
                }
            }

            long finish = System.currentTimeMillis();
            long timeElapsed = finish - start;
            DebugLog.debug("ShowVideoEdited", "BenMark setInfo" + timeElapsed);
        }
    }


    /**
     * Runs the cut off the main thread. doInBackground returns a Result whose data is the output
     * path on success, and onPostExecute, back on the main thread, either shows the new file or
     * opens the error screen.
     */
    private class TrimVideoTask extends AsyncTask<String, String, Result> {
        private final String sourcePath;
        private final String targetPath;
        private final List<Integer[]> trimRanges;

        public TrimVideoTask(String path, String pathFinal, List<Integer[]> trimRanges) {
            this.sourcePath = path;
            this.targetPath = pathFinal;
            this.trimRanges = trimRanges;
            DebugLog.debug("ShowVideoEdited", "PostTrimAsyncTask");
        }

        @Override
        protected Result doInBackground(String... params) {
            try {
                publishStatus(getString(R.string.initiating) + getString(R.string.ellipsis));
                DebugLog.debug("ShowVideoEdited", "mPath" + sourcePath);
                DebugLog.debug("ShowVideoEdited", "finalPath" + targetPath);

                // trimVideo's own failure Result is passed through unchanged; only a success is
                // replaced by a Result carrying the target path, which onPostExecute reads back as
                // getData().
                Result result = trimVideo(sourcePath, targetPath, trimRanges);
                if (!result.isSuccess()) {
                    return result;
                }

                return new Result(targetPath);
            } catch (Exception e) {
                DebugLog.error("ShowVideoEdited", "ERROR" + e.getMessage());
                return new Result(e.getMessage(), Result.STATE_ERROR);
            }
        }

        /**
         * Lets the progress runnable and onPostExecute, outside doInBackground, route a status
         * string through publishProgress to the toolbar title.
         */
        public void publishStatus(String status) {
            publishProgress(status);
        }

        @Override
        protected void onPostExecute(Result result) {
            // Stops the 300 ms percentage loop before the final status is written, so a late tick
            // cannot overwrite "completed".
            handler.removeCallbacksAndMessages(null);
            publishStatus(getString(R.string.cutting_completed));
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            if (result.isSuccess()) {
                final String filePath = (String) result.getData();
                // The new file is handed to the media scanner before displayVideoInfo, which
                // queries the media store for its details.
                if (filePath != null && new File(filePath).exists()) {
                    MediaUtils.scanFile(getApplicationContext(), filePath);
                    MediaUtils.notifyMediaScanner(getApplicationContext(), filePath);
                    displayVideoInfo(filePath);
                }
            } else {
                // On failure the partial output is removed so a retry does not find an existing
                // file and skip the cut.
                if (targetPath != null) {
                    new File(targetPath).delete();
                }
                Intent intent = new Intent(ShowVideoEdited.this, ErrorActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("TITLE", getString(R.string.failed_to_cut_video));
                intent.putExtra(ServiceActions.messageExtra, result.getMessage());
                startActivity(intent);
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle(values[0]);
            }
        }
    }

    /**
     * The cut starts only when the output's parent folder reports access state 1 and the output
     * file does not exist yet. In every other case, including an output already cut earlier, the
     * code skips the cut and simply shows whatever is at finalPath.
     */
    private void startTrimming() {
        File file = new File(finalPath).getParentFile();
        int state = storageHelper.getAccessState(file, getApplicationContext());
        if (state == 1 && !new File(finalPath).exists()) {
            trimTask = new TrimVideoTask(videoPath, finalPath, trimRanges);
            // The handler must exist before the task starts, because trimVideo posts the progress
            // runnable to it from the background thread.
            handler = new Handler();
            trimTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            MainApplication.logError("Error startConvertauto reset");
            displayVideoInfo(finalPath);
        }
    }

    /**
     * Cuts srcMp4Path to the given millisecond ranges with mp4parser and writes the joined result
     * to dstMp4Path. For every range, each track is cropped to whole samples, and each track's
     * pieces are appended in range order. An IOException or OutOfMemoryError gives a Result with a
     * fixed user message; other throwables give a Result with their own message.
     */
    private Result trimVideo(String srcMp4Path, final String dstMp4Path, List<Integer[]> ranges) {
        com.googlecode.mp4parser.FileDataSourceImpl mp4File = null;
        OutputStream os = null;
        WritableByteChannel wbc = null;
        List<com.googlecode.mp4parser.FileDataSourceImpl> earlierSources = new ArrayList<>();
        try {
            mp4File = new com.googlecode.mp4parser.FileDataSourceImpl(srcMp4Path);
            Movie movie = MovieCreator.build(mp4File);

            // One row per track and one column per range; with 2 tracks and 3 ranges this is a 2x3
            // array of cropped pieces.
            final Track[][] cuts = new Track[movie.getTracks().size()][];
            for (int tracksIndex = 0; tracksIndex < movie.getTracks().size(); tracksIndex++) {
                cuts[tracksIndex] = new Track[ranges.size()];
            }
            Movie outMovie = new Movie();

            // Each cut rebuilds the movie from a fresh source object, and every track of it is
            // cropped with that cut's own bounds. The cuts array is sized from the first build, so
            // every rebuild is expected to have the same track count. The earlier sources stay open
            // until the output is written, since the cropped tracks read from them.
            for (int cutIndex = 0; cutIndex < ranges.size(); cutIndex++) {
                earlierSources.add(mp4File);
                mp4File = new com.googlecode.mp4parser.FileDataSourceImpl(srcMp4Path);
                movie = MovieCreator.build(mp4File);

                for (int trackIndex = 0; trackIndex < movie.getTracks().size(); trackIndex++) {
                    Track track = movie.getTracks().get(trackIndex);

                    DebugLog.debug("ShowVideoEdited", "track.getName()" + track.getName());
                    DebugLog.debug("ShowVideoEdited", "track.getDuration()" + track.getDuration());
                    DebugLog.debug("ShowVideoEdited", "track.getHandler()" + track.getDuration());
                    // Example with 0.5 s samples (timescale 1000, duration 500) and range [1000,
                    // 2000]: startSample moves through 0, 1, 2 and stops at 2 once time passes
                    // 1.0. The end side counts on until time 2.5 exceeds 2.0, leaving endSample at
                    // 4, so the piece is CroppedTrack(track, 2, 4). If the samples run out first,
                    // endSample ends on the last sample reached.
                    long startSample = -1;
                    long endSample = -1;

                    double currentTime = 0;
                    long currentSample = 0;
                    for (int i = 0; i < track.getSampleDurations().length; i++) {
                        // Cut bounds are milliseconds converted to seconds with their fraction
                        // kept, so 2500 becomes 2.5. startSample keeps moving
                        // forward while the running time is still at or before that start, so it
                        // ends on the last such sample index.
                        if (currentTime <= ranges.get(cutIndex)[0] / 1000.0) {
                            startSample = currentSample;
                        }
                        if (currentTime <= ranges.get(cutIndex)[1] / 1000.0) {
                            currentTime += (double) track.getSampleDurations()[i] / (double) track.getTrackMetaData().getTimescale();
                            endSample = currentSample;
                            currentSample++;
                        } else {
                            // if current time is out of cut then stop;
                            break;
                        }
                    }
                    cuts[trackIndex][cutIndex] = new CroppedTrack(track, startSample, endSample);
                }
            }

            // A track with a single range is added as its cropped piece; with several, AppendTrack
            // joins the pieces in the order of the ranges.
            for (int i = 0; i < cuts.length; i++) {
                DebugLog.debug("ShowVideoEdited", "size" + cuts[i].length);
                if (cuts[i].length == 1) {
                    DebugLog.debug("ShowVideoEdited", "only 1 cut " + cuts[i].length);
                    outMovie.addTrack(cuts[i][0]);
                } else {
                    outMovie.addTrack(new AppendTrack(cuts[i]));
                }
            }
            DefaultMp4Builder defaultMp4Builder = new DefaultMp4Builder();
            BasicContainer basicContainer = (BasicContainer) defaultMp4Builder.build(outMovie);
            // The sum of all top-level box sizes is the expected output length and serves as the
            // denominator for the progress percentage.
            long containerSize = 0;
            for (Box box : basicContainer.getBoxes()) {
                containerSize += box.getSize();
            }
            final long finalContainerSize = containerSize;
            // The output stream comes from FileUtils, using the application context.
            os = FileUtils.getOutputStream(new File(dstMp4Path), getApplicationContext());

            // Reports the written share of the output every 300 ms
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    DebugLog.debug("ShowVideoEdited", "new File(finalTrimPath).length()" + new File(dstMp4Path).length());
                    // Percent is the bytes on disk times 100 divided by the expected size, in
                    // integer arithmetic, so 5,000,000 written of 20,000,000 shows 25%.
                    DebugLog.debug("ShowVideoEdited", "percent" + new File(dstMp4Path).length() * 100
                            / finalContainerSize);
                    trimTask.publishStatus(getString(R.string.video_cutting) + getString(R.string
                            .ellipsis) + " " + new File(dstMp4Path).length() * 100
                            / finalContainerSize + "%");
                    // The runnable reposts itself and keeps running until onPostExecute, the
                    // back-press dialog or onDestroy removes the handler's callbacks.
                    handler.postDelayed(this, 300);
                }
            };
            // Progress polling begins just before writing, and writeContainer then blocks this
            // background thread until the whole file is written.
            handler.post(run);
            wbc = Channels.newChannel(os);
            basicContainer.writeContainer(wbc);
            DebugLog.debug("ShowVideoEdited", "Trim video Success" + dstMp4Path + " ");
            // Success carries an empty message; doInBackground replaces it with a Result holding
            // the target path.
            return new Result("");
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.error("ShowVideoEdited", "IOException trim video" + e.getMessage());
            return new Result(getString(R.string.no_space_left_on_device), Result.STATE_LOADING);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.error("ShowVideoEdited", "Exception trim video" + e.getMessage());
            return new Result(e.getMessage(), Result.STATE_ERROR);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            DebugLog.error("ShowVideoEdited", "ERROR trim video" + e.getMessage());
            return new Result(getString(R.string.video_not_support), Result.STATE_LOADING);
        } catch (Error e) {
            e.printStackTrace();
            DebugLog.error("ShowVideoEdited", "ERROR trim video" + e.getMessage());
            return new Result(e.getMessage(), Result.STATE_ERROR);
        } finally {
            // The channel is closed before the stream it wraps. Then every source from earlier
            // builds is closed, and last of all the source from the most recent build, which is
            // still held in mp4File.
            try {
                if (wbc != null) {
                    wbc.close();
                }
                if (os != null) {
                    os.close();
                }
                for (com.googlecode.mp4parser.FileDataSourceImpl source : earlierSources) {
                    source.close();
                }
                if (mp4File != null) {
                    mp4File.close();
                }
            } catch (Exception e) {
                DebugLog.error("ShowVideoEdited", "ERROR Close file" + e.getMessage());
            }
        }
    }

    /**
     * Sets currentPath even when the file is missing, which lets sharing proceed. For an existing
     * file it builds a VideoRecord with the absolute path in the title and the file name in the
     * path field. It then fills in duration and size through loadMediaStoreInfo and renders the
     * details, thumbnail and play actions.
     */
    private void displayVideoInfo(String path) {
        currentPath = path;
        contentLayout.setVisibility(View.VISIBLE);
        File file = new File(path);
        if (file.exists()) {
            VideoRecord video = new VideoRecord();
            video.setPath(file.getName());
            video.setTitle(file.getAbsolutePath());
            video.setDateAdded(file.lastModified());
            video.setFileSize(file.length());

            loadMediaStoreInfo(video);

            if (filePathText != null) {
                filePathText.setText(video.getTitle());
            }

            if (fileNameText != null) {
                fileNameText.setText(video.getPath());
            }
            if (fileSizeText != null) {
                fileSizeText.setText(Formatter.formatFileSize(this, video.getFileSize()));
            }

            try {
                if (fileDurationText != null) {
                    fileDurationText.setText(MediaUtils.formatDuration(video.getDuration()));
                }

                // Resolution is shown only when both dimensions are known, written height first;
                // otherwise the field is cleared.
                if (video.getHeight() != null && video.getWidth() != null) {
                    if (fileResolutionText != null) {
                        fileResolutionText.setText(video.getHeight() + "x" + video.getWidth());
                    }
                } else {
                    if (fileResolutionText != null) {
                        fileResolutionText.setText("");
                    }
                }

                if (fileLastModifiedText != null) {
                    // Times are formatted as 24-hour time followed by month/day/year, using
                    // Locale.US so the digits do not change with the device locale.
                    fileLastModifiedText.setText(new SimpleDateFormat("HH:mm MM/dd/yyyy", Locale.US).format(new Date(video.getDateAdded())));
                }
            } catch (Exception e) {
                MainApplication.logException(e);
            }

            if (thumbnailView != null) {
                thumbnailView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVideo();
                    }
                });
                try {
                    // Glide loads the thumbnail straight from the file path, center-cropped to the
                    // view; any exception thrown by the load request is logged instead of crashing
                    // the screen.
                    Glide.with(ShowVideoEdited.this)
                            .load(video.getTitle())
                            .apply(new RequestOptions().centerCrop())
                            .into(thumbnailView);
                } catch (Exception e) {
                    e.printStackTrace();
                    MainApplication.logExceptionWithDetails(e, "Glide.with(ShowVideoEdited.this)", e.getMessage());
                }
            }
            if (fab != null) {
                // The floating button appears only once a file exists, and plays the same file as
                // tapping the thumbnail.
                fab.show();
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playVideo();
                    }
                });
            }
        }
    }
}
