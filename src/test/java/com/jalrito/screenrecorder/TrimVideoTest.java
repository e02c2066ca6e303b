/*
 * Drives the trim editor and the result screen under Robolectric, the way a user would. setUp
 * writes a real 20-sample MP4 with isoparser and registers its 10-second length with the shadow
 * media player. It also captures each player that gets created, so the state and position of that
 * player can be checked. The editor helpers build on each other: openEditor builds the activity
 * and fires the surface callbacks, select drags the bar's thumbs while tracking the current
 * selection, and done confirms the dialog and decodes the ranges it sends on. The result-screen
 * tests build that screen from a hand-made intent. Its background work is run either inline or by
 * hand through the AsyncTask executor override.
 */
package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.google.gson.Gson;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The trim screen and the result screen, driven as a user would. */
@RunWith(RobolectricTestRunner.class)
public class TrimVideoTest {
    /**
     * Clip length in milliseconds, registered with the shadow player. drag maps thumb values
     * across 0..DURATION, and openEditor resets the tracked selection to this full span.
     */
    private static final int DURATION = 10000;
    private Application app;
    private File source;
    /**
     * Set by the create listener to the most recently built MediaPlayer, so after a second
     * openEditor it refers to the newer player.
     */
    private MediaPlayer player;
    private ActivityController<EditVideoActivity> editor;
    private EditVideoFragment fragment;
    /**
     * Thumb values as this class believes them to be. select starts each drag from these values,
     * so every thumb move must go through select to keep them right.
     */
    private int selectedMin, selectedMax;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        // FileProvider keeps each authority's roots in a static cache: drop the previous test's folders.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // Storage permissions are granted up front, so the screens see read and write access as
        // already held.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        source = new File(app.getFilesDir(), "clip.mp4");
        // 20 samples of 500 ms at a timescale of 1000 give a 10000 ms track, which matches
        // DURATION.
        writeMp4(source, 20, 500);
        // The data source key is built from the same path the editor is given. The shadow then
        // reports a 10000 ms duration for it, with a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(source.getPath())),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // Runs for every MediaPlayer created. It records the player and sets the shadow's private
        // video size fields to 320x240 by reflection.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = mediaPlayer;
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 240);
        });
    }

    @After
    public void tearDown() {
        // Restores the default AsyncTask executor, so an override installed by one test does not
        // carry into the next.
        ShadowPausedAsyncTask.reset();
    }

    /** A one-track MP4 of {@code samples} samples of {@code sampleMs} each, written with isoparser. */
    static void writeMp4(File file, int samples, long sampleMs) throws Exception {
        final long[] durations = new long[samples];
        final List<Sample> list = new ArrayList<>();
        for (int i = 0; i < samples; i++) {
            durations[i] = sampleMs;
            // Each sample is four bytes whose first byte is its index, so consecutive samples
            // differ in content.
            list.add(new SampleImpl(ByteBuffer.wrap(new byte[]{(byte) i, 1, 2, 3})));
        }
        final TrackMetaData meta = new TrackMetaData();
        // A timescale of 1000 makes one duration unit one millisecond, so sampleMs can be stored
        // in durations unchanged.
        meta.setTimescale(1000);
        meta.setWidth(320);
        meta.setHeight(240);
        final SampleDescriptionBox stsd = new SampleDescriptionBox();
        // The avc1 visual entry with a 320x240 size describes the track. Only the container
        // structure is exercised; the sample bytes are not encoded video.
        VisualSampleEntry entry = new VisualSampleEntry("avc1");
        entry.setWidth(320);
        entry.setHeight(240);
        stsd.addBox(entry);
        Movie movie = new Movie();
        // An anonymous track hands back the arrays prepared above. Nothing is opened for it, so
        // close does nothing.
        movie.addTrack(new AbstractTrack("video") {
            public SampleDescriptionBox getSampleDescriptionBox() { return stsd; }
            public long[] getSampleDurations() { return durations; }
            public TrackMetaData getTrackMetaData() { return meta; }
            public String getHandler() { return "vide"; }
            public List<Sample> getSamples() { return list; }
            public void close() { }
        });
        // DefaultMp4Builder assembles the boxes, and writeContainer streams them into the file's
        // channel. try-with-resources closes the stream afterwards.
        try (FileOutputStream out = new FileOutputStream(file)) {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }

    /**
     * Runs every task queued on the main looper, so posted UI work and callbacks have settled
     * before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void openEditor(String path) {
        Intent intent = new Intent(app, EditVideoActivity.class);
        // With a null path the intent carries no VIDEO_PATH, which sends the editor down its
        // pick-a-video branch.
        if (path != null) {
            intent.putExtra("VIDEO_PATH", path);
        }
        // setup takes the activity through create, start and resume, so the fragment and its views
        // exist by the next line.
        editor = Robolectric.buildActivity(EditVideoActivity.class, intent).setup();
        fragment = (EditVideoFragment) editor.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (path != null) {
            // The system creates the preview surface; the player is then prepared on it.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(fragment.videoSurface).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(fragment.videoSurface.getHolder());
            }
        }
        idle();
        // The bar starts out spanning the whole clip. These values are where select's first drags
        // begin.
        selectedMin = 0;
        selectedMax = DURATION;
    }

    /** Drags a thumb of the bar from one value to another. */
    private static void drag(RangeSeekBar<?> bar, int from, int to) {
        // Thumbs are inset by a 12 dp radius at each end, and the remaining width maps linearly
        // onto 0..DURATION. For example, a 1000 px bar at density 1 gives radius 12 and width 976,
        // so the value 4000 lands at x = 12 + 976 × 4000 / 10000 = 402.4.
        float radius = 12 * bar.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - 2 * radius;
        float fromX = radius + width * from / DURATION, toX = radius + width * to / DURATION;
        // All three events share one timestamp and y. The down event at fromX grabs the thumb
        // there, and the move and up carry it to toX.
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, 10, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    private void select(int min, int max) {
        // When the new minimum lies beyond the current maximum, the max thumb is moved first so
        // the min thumb never has to pass it. From 1000..3000 to 6000..8000, 6000 > 3000, so max
        // goes 3000→8000 before min goes 1000→6000.
        if (min > selectedMax) {
            drag(fragment.rangeSeekBar, selectedMax, max);
            drag(fragment.rangeSeekBar, selectedMin, min);
        } else {
            drag(fragment.rangeSeekBar, selectedMin, min);
            drag(fragment.rangeSeekBar, selectedMax, max);
        }
        // Records the new positions so the next select starts its drags where the thumbs now sit.
        selectedMin = min;
        selectedMax = max;
    }

    /**
     * Clicks a view of the editor activity, then drains the looper so the click's posted work has
     * run.
     */
    private void click(int id) {
        editor.get().findViewById(id).performClick();
        idle();
    }

    /** Presses done, confirms the listed ranges, and returns the ranges handed to the result screen. */
    private Integer[][] done() {
        // The done button opens a MaterialDialog. Its positive button saves next to the source, as
        // the parent-folder check below confirms.
        click(R.id.done_video);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        // The next started activity must be the result screen. It gets the source path, a new
        // target in the source's own folder, and the ranges.
        Intent started = shadowOf(editor.get()).getNextStartedActivity();
        assertEquals(ShowVideoEdited.class.getName(), started.getComponent().getClassName());
        assertEquals(source.getPath(), started.getStringExtra("VIDEO_PATH"));
        String target = started.getStringExtra("VIDEO_FINAL");
        assertEquals(source.getParent(), new File(target).getParent());
        assertFalse(target.equals(source.getPath()));
        // The ranges arrive as JSON pairs of min and max; for example, [[1000,3000]] decodes to
        // {{1000, 3000}}.
        return new Gson().fromJson(started.getStringExtra("VIDEO_LIST_TRIM"), Integer[][].class);
    }

    @Test
    public void opensTheVideoAndAThumbSeeksThePlayer() {
        openEditor(source.getPath());
        assertNotNull(player);
        assertEquals(DURATION, player.getDuration());
        // The editor prepares the player but does not start it, so the shadow reports PAUSED.
        assertTrue(shadowOf(player).getState() == ShadowMediaPlayer.State.PAUSED);

        // Dragging the min thumb from 0 to 4000 seeks the player to 4000. Dragging the max thumb
        // from the end down to 7000 then seeks to 7000.
        drag(fragment.rangeSeekBar, 0, 4000);
        idle();
        assertEquals(4000, player.getCurrentPosition());
        drag(fragment.rangeSeekBar, DURATION, 7000);
        idle();
        assertEquals(7000, player.getCurrentPosition());
        // Leaving the screen lets the player go.
        MediaPlayer first = player;
        // END is the shadow's state for a released player.
        editor.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Without a path the user is offered to pick one; the gallery asks for a video.
        openEditor(null);
        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        androidx.recyclerview.widget.RecyclerView list = picker.getRecyclerView();
        // The dialog's list has no rows until it is measured and laid out. Only then can the first
        // row's holder be found and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // The started intent is a chooser, and the actual pick request is wrapped inside it under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(editor.get()).getNextStartedActivity();
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());
    }

    @Test
    public void zoomsTheTimelineInAndOut() {
        openEditor(source.getPath());
        // Each zoom step is a quarter of the starting layout width, truncated to an int. With a
        // base of 1000, the step is 250, so two zoom-ins give 1500.
        int base = fragment.rangeSeekBar.getLayoutParams().width;
        int step = (int) (base * 0.25);
        click(R.id.zoomIn);
        click(R.id.zoomIn);
        assertEquals(base + 2 * step, fragment.rangeSeekBar.getWidth());
        // Three zoom-outs after two zoom-ins still end at base, so zooming out does not go below
        // the starting width.
        for (int i = 0; i < 3; i++) {
            click(R.id.zoomOut);
        }
        assertEquals(base, fragment.rangeSeekBar.getWidth());
        // Twelve presses are more than the cap needs: with a step of a quarter, eight steps
        // already reach three times the base.
        for (int i = 0; i < 12; i++) {
            click(R.id.zoomIn);
        }
        // Zooming in stops at the first step reaching three times the base width.
        int widest = fragment.rangeSeekBar.getLayoutParams().width;
        // Truncation can leave the cap slightly past 3 × base. For example, base 1002 gives step
        // 250; eight steps reach 3002, below 3006, so a ninth step gives 3252, which still falls
        // under 3006 + 250.
        assertTrue(widest >= 3 * base && widest < 3 * base + step);
    }

    @Test
    public void undoDropsTheLastRangeAndReturnsToTheOneBefore() {
        openEditor(source.getPath());
        select(1000, 3000);
        click(R.id.cut_video);
        select(6000, 8000);
        click(R.id.cut_video);
        // Each cut stores the current selection as a new segment.
        assertEquals(2, fragment.trimSegments.size());

        // Undo removes the last segment, 6000..8000.
        click(R.id.undo_video);
        assertEquals(1, fragment.trimSegments.size());
        // The selection is back on the first range, so done keeps that range alone.
        assertTrue(Arrays.deepEquals(new Integer[][]{{1000, 3000}}, done()));
    }

    @Test
    public void aCancelledDoneLeavesTheCutsAsTheyWere() {
        openEditor(source.getPath());
        select(2000, 4000);
        click(R.id.done_video);
        // Cancelling the dialog, rather than pressing a button, leaves no trace. The later done
        // returns only the new selection, not 2000..4000.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        select(6000, 8000);
        assertTrue(Arrays.deepEquals(new Integer[][]{{6000, 8000}}, done()));
    }

    @Test
    public void aChainOfOverlappingRangesIsJoinedIntoOne() {
        openEditor(source.getPath());
        select(1000, 3000);
        click(R.id.cut_video);
        select(4500, 7000);
        click(R.id.cut_video);
        // The cuts 1000..3000 and 4500..7000 are disjoint, but 2500..5000 overlaps both, so the
        // three merge into 1000..7000. The selection left uncut, 8000..9000, is returned by done
        // as its own range.
        select(2500, 5000);
        click(R.id.cut_video);
        select(8000, 9000);
        assertTrue(Arrays.deepEquals(new Integer[][]{{1000, 7000}, {8000, 9000}}, done()));
    }

    @Test
    public void savingToAChosenFolderNamesTheNewFileThere() throws Exception {
        openEditor(source.getPath());
        File folder = new File(app.getFilesDir(), "kept");
        folder.mkdirs();
        select(2000, 4000);
        click(R.id.done_video);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        assertNotNull(editor.get().getSupportFragmentManager().findFragmentByTag("[MD_FOLDER_SELECTOR]"));
        // The folder chooser hands the chosen folder to its host.
        editor.get().onFolderSelected(folder);
        Intent started = shadowOf(editor.get()).getNextStartedActivity();
        File target = new File(started.getStringExtra("VIDEO_FINAL"));
        assertEquals(folder, target.getParentFile());
        // The new file's name starts with the source's base name and keeps the .mp4 extension.
        assertTrue(target.getName().startsWith("clip") && target.getName().endsWith(".mp4"));
    }

    /**
     * Builds the same intent the editor sends, with the ranges given as a JSON string.
     */
    private Intent resultIntent(String source, File target, String ranges) {
        return new Intent(app, ShowVideoEdited.class)
                .putExtra("VIDEO_PATH", source)
                .putExtra("VIDEO_FINAL", target.getPath())
                .putExtra("VIDEO_LIST_TRIM", ranges);
    }

    private static String text(ShowVideoEdited screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void savingWritesTheKeptRangesAsANewMp4AndShowsIt() throws Exception {
        File target = new File(app.getFilesDir(), "clip_cut.mp4");
        // The metadata shadow answers only for registered paths. The output path is registered
        // with 5000 ms and 320x240 before the file exists, and these values are what the screen
        // displays.
        ShadowMediaMetadataRetriever.addMetadata(target.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "5000");
        ShadowMediaMetadataRetriever.addMetadata(target.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(target.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // AsyncTask work runs inline on the calling thread, so the trim has finished by the time
        // setup returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShowVideoEdited screen = Robolectric.buildActivity(ShowVideoEdited.class,
                resultIntent(source.getPath(), target, "[[1000,3000],[5000,8000]]")).setup().get();
        idle();

        // Reads the written file back. The kept ranges 1000..3000 and 5000..8000 add up to 2000 +
        // 3000 = 5000 ms, and the summed sample durations are converted to ms through the track's
        // timescale.
        Track track = MovieCreator.build(target.getPath()).getTracks().get(0);
        long total = 0;
        for (long d : track.getSampleDurations()) {
            total += d;
        }
        assertEquals(2000 + 3000, total * 1000 / track.getTrackMetaData().getTimescale());

        assertEquals(app.getString(R.string.cutting_completed), screen.getSupportActionBar().getTitle());
        assertEquals("clip_cut.mp4", text(screen, R.id.file_name));
        assertEquals(target.getAbsolutePath(), text(screen, R.id.file_path));
        assertFalse(text(screen, R.id.file_size).isEmpty());
        assertEquals(com.jalrito.screenrecorder.storage.MediaUtils.formatDuration(5000), text(screen, R.id.file_duration));
        // Resolutions read as height x width on every screen of the app.
        assertEquals("240x320", text(screen, R.id.file_resolution));
        assertFalse(text(screen, R.id.file_last_modified).isEmpty());

        // Bounds keep their milliseconds: 1500 to 3000 keeps one and a half seconds.
        File half = new File(app.getFilesDir(), "clip_half.mp4");
        Robolectric.buildActivity(ShowVideoEdited.class, resultIntent(source.getPath(), half, "[[1500,3000]]")).setup();
        idle();
        total = 0;
        for (long d : MovieCreator.build(half.getPath()).getTracks().get(0).getSampleDurations()) {
            total += d;
        }
        // The 500 ms samples starting at 1500, 2000 and 2500 sum to 1500.
        assertEquals(1500, total);
    }

    @Test
    public void theResultIsPlayedAndSharedToTheChosenApp() {
        ComponentName youtube = new ComponentName("com.google.android.youtube", "com.google.android.youtube.Upload");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(youtube);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(youtube, filter);
        // Only the source path is given, with no target file or ranges.
        ShowVideoEdited screen = Robolectric.buildActivity(ShowVideoEdited.class,
                new Intent(app, ShowVideoEdited.class).putExtra("VIDEO_PATH", source.getPath())).setup().get();
        idle();

        screen.findViewById(R.id.fab).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The player gets a content URI rather than a file path. The share below must send that
        // same URI as its stream.
        assertEquals("content", play.getData().getScheme());

        screen.findViewById(R.id.youtube).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share is aimed at the registered package instead of going through a chooser.
        assertEquals("com.google.android.youtube", share.getPackage());
        assertEquals(play.getData(), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void leavingDuringATrimAsksCancelsAndDeletesThePartialFile() throws Exception {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected rather than run, so the trim is still in progress when
        // the user leaves.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        File target = new File(app.getFilesDir(), "clip_partial.mp4");
        ShowVideoEdited screen = Robolectric.buildActivity(ShowVideoEdited.class,
                resultIntent(source.getPath(), target, "[[1000,3000]]")).setup().get();
        idle();
        // Writes 64 bytes at the target path, giving the screen a partial output file to remove.
        try (FileOutputStream partial = new FileOutputStream(target)) {
            partial.write(new byte[64]);
        }

        // Back pressed during a trim asks first. The screen is not finishing until the dialog's
        // positive button is pressed.
        screen.onBackPressed();
        idle();
        assertFalse(screen.isFinishing());
        MaterialDialog ask = (MaterialDialog) ShadowDialog.getLatestDialog();
        ask.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
        assertFalse(target.exists());
        // Running the held tasks afterwards must not bring the output file back.
        for (Runnable task : background) {
            task.run();
        }
        idle();
        assertFalse(target.exists());
    }

    @Test
    public void aFailedTrimOpensTheErrorScreenWithItsMessage() throws Exception {
        // missing.mp4 is never written, so trimming from it fails.
        File broken = new File(app.getFilesDir(), "missing.mp4");
        File target = new File(app.getFilesDir(), "broken_cut.mp4");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShowVideoEdited screen = Robolectric.buildActivity(ShowVideoEdited.class,
                resultIntent(broken.getPath(), target, "[[1000,3000]]")).setup().get();
        idle();
        // The failed trim leaves no output file behind.
        assertFalse(target.exists());

        Intent error = shadowOf(screen).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        ErrorActivity errorScreen = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(app.getString(R.string.failed_to_cut_video),
                ((TextView) errorScreen.findViewById(R.id.error_title)).getText().toString());
        String message = ((TextView) errorScreen.findViewById(R.id.error_message)).getText().toString();
        assertFalse(message.isEmpty());
        // The shown message is the MESSAGE extra of the intent that opened the error screen.
        assertEquals(error.getStringExtra("MESSAGE"), message);
    }
}
