/*
 * Runs a video trimming screen: it loads a video from the host's "VIDEO_PATH" extra or from a
 * gallery or camera pick, plays it through a MediaPlayer on a SurfaceView, and lets the user mark
 * time ranges on a RangeSeekBar. Control runs from onCreateView to loadVideo, which checks storage
 * permissions and builds the player; surfaceCreated then calls prepareAsync, and onPrepared sets
 * up the seek bar and the playback controller. The fields minPosition and maxPosition hold the
 * live selection in milliseconds and are shared by the seek bar listener and the cut, undo and
 * done buttons. Done merges the cuts and the selection and passes them as JSON to ShowVideoEdited.
 */
package com.jalrito.screenrecorder;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jalrito.screenrecorder.custom.VideoControllerView;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.screenrecorder.view.FolderChooserDialog;
import com.jalrito.utilscommon.BaseFragment;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.view.ViewUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * Acts as its own surface callback, prepared listener and player control, so VideoControllerView
 * drives playback through the forwarding methods at the end of the class.
 */
public class EditVideoFragment extends BaseFragment implements SurfaceHolder.Callback,
        MediaPlayer.OnPreparedListener, VideoControllerView.MediaPlayerControl {
    private static final String TAG = "EditVideo";
    /**
     * Request code used by every requestPermissions call here and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION_SETTING = 1;
    /**
     * Holds the intent extra or the MediaStore DATA column value, and null while nothing is
     * loaded. It is parsed as a Uri for the player, and its name and extension become the base of
     * every save name.
     */
    private String videoPath;
    /**
     * Stays true until the first accepted cut, so the extra hint is added to the toast only once.
     */
    private boolean showCutHint = true;
    SurfaceView videoSurface;
    FrameLayout videoContainer;
    RangeSeekBar rangeSeekBar;
    private MediaPlayer mediaPlayer;
    private VideoControllerView videoController;
    /**
     * Live selection in milliseconds. onPrepared sets it to 0 and the duration, the seek bar
     * listener tracks each thumb, and undo moves it to the last remaining cut.
     */
    private int minPosition, maxPosition;
    /**
     * Cuts kept as {start, end} pairs in milliseconds. Cut appends a pair and undo removes the
     * last one, so they are undone newest first. Duplicates are allowed.
     */
    List<Integer[]> trimSegments = new ArrayList<>();
    /**
     * Set on each done tap and read later by openEditedVideo, so it always holds the ranges from
     * the latest done dialog.
     */
    private List<Integer[]> mergedTrimRanges;
    FloatingActionButton doneButton;
    private FloatingActionButton undoButton, cutButton;
    private LinearLayout controlButtons;
    /**
     * Set only when the host is EditVideoActivity. The snackbars in this class use its
     * coordinatorLayout.
     */
    private EditVideoActivity editActivity;
    private HorizontalScrollView scrollView;
    private ImageButton zoomInButton, zoomOutButton;

    /**
     * Base width of the seek bar: the display width in pixels minus the value
     * MediaUtils.scaleForDensity gives for 36. loadVideo resets the bar to this width, each zoom
     * step is a quarter of it, and zoom in stops at three times it.
     */
    private int getSeekBarMaxWidth() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DebugLog.debug(TAG, "metrics.widthPixels :" + metrics.widthPixels);
        return metrics.widthPixels - MediaUtils.scaleForDensity(36, getActivity());
    }

    /**
     * The width reset and the clearing of cuts happen before the permission check, so a newly
     * chosen video starts with no cuts even when the load is deferred. The player is only created
     * here; it is prepared later in surfaceCreated.
     */
    private void loadVideo() {
        controlButtons.setVisibility(View.VISIBLE);

        DebugLog.debug(TAG, "horizontalScrollView" + scrollView.getWidth());
        DebugLog.debug(TAG, "horizontalScrollView" + MediaUtils.scaleForDensity(scrollView.getWidth(), getActivity()));
        rangeSeekBar.getLayoutParams().width = getSeekBarMaxWidth();
        DebugLog.debug(TAG, "seekBar.getLayoutParams().width" + rangeSeekBar.getLayoutParams().width);
        rangeSeekBar.requestLayout();
        rangeSeekBar.setVisibility(View.VISIBLE);
        scrollView.setHorizontalScrollBarEnabled(false);
        trimSegments.clear();

        // Both storage permissions are required on Android 6.0 and later. If either is missing the
        // video is not opened, and loadVideo runs again from onRequestPermissionsResult once the
        // grant arrives.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSION_SETTING);
            } else {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_SETTING);
            }
        } else {
            // Showing the container lets its surface be created, which fires surfaceCreated on the
            // callback registered next. That callback runs after this method returns, so the
            // player built below already exists when it is used.
            videoContainer.setVisibility(View.VISIBLE);
            videoSurface.getHolder().addCallback(this);
            // A new controller is made for each load, and onPrepared attaches it to this fragment
            // and the surface.
            videoController = new VideoControllerView(getActivity());
            try {
                // The player of a previously loaded video gives back its decoder first.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // setDataSource can throw, for example when the source can't be opened. The catch
                // below reports this as an unsupported video, and the player is then never
                // prepared.
                mediaPlayer.setDataSource(getActivity(), Uri.parse(videoPath));
                mediaPlayer.setOnPreparedListener(this);
                // Playback errors after setup show an indefinite snackbar whose action opens the
                // gallery picker.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        DebugLog.debug(TAG, "MediaPlayer setOnErrorListener - " + what + " - " + extra);
                        Snackbar snackbar = Snackbar.make(
                                editActivity.coordinatorLayout, R.string.video_not_support,
                                Snackbar.LENGTH_INDEFINITE);
                        snackbar.setAction(R.string.try_another, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pickFromGallery();
                            }
                        });
                        snackbar.show();

                        MainApplication.logExceptionWithDetails(new Exception("MediaPlayer setOnErrorListener"),
                                "MediaPlayer setOnErrorListener", what + " - " + extra);
                        // Returning false lets MediaPlayer go on to call its completion listener.
                        // None is set here.
                        return false;
                    }
                });
            } catch (Exception e) {
                MainApplication.logExceptionWithDetails(e, TAG,
                        "player = new MediaPlayer()");
                e.printStackTrace();
                Snackbar.make(editActivity.coordinatorLayout, R.string.video_not_support,
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Passes the cut list to the bar through setCustomBar and reapplies the live selection. Cut,
     * undo and done call it after they change either one.
     */
    private void updateSeekBarRange() {
        if (rangeSeekBar != null) {
            rangeSeekBar.setCustomBar(trimSegments);
            rangeSeekBar.setSelectedMinValue(minPosition);
            rangeSeekBar.setSelectedMaxValue(maxPosition);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the options menu callbacks below would not be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit_video_menu, menu);
    }

    /**
     * Shows a two-item list whose positions follow the add order below: 0 is gallery and 1 is
     * camera. Both start activities with request code 12003, and onActivityResult handles them in
     * the same way.
     */
    private void showAddVideoDialog() {
        com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter adapter = new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter(new com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter.Callback() {
            @Override
            public void onMaterialListItemSelected(MaterialDialog dialog, int which, MaterialSimpleListItem item) {
                DebugLog.debug(TAG, "which" + which);
                if (which == 0) {
                    pickFromGallery();
                } else if (which == 1) {
                    try {
                        // If no app can handle the capture intent, startActivityForResult throws,
                        // and the gallery picker is used instead.
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        startActivityForResult(takeVideoIntent, 12003);
                    } catch (Exception e) {
                        pickFromGallery();
                    }
                }
                dialog.dismiss();
            }
        });

        MaterialSimpleListItem.Builder builder = new MaterialSimpleListItem.Builder(getActivity());
        builder.content(getString(R.string.gallery))
                .icon(R.drawable.ic_video_library_white_24dp)
                .iconPaddingDp(8)
                .backgroundColor(ContextCompat.getColor(getContext(), R.color.dark_theme_app_bar));
        adapter.add(builder.build());

        builder = new MaterialSimpleListItem.Builder(getActivity());
        builder.content(getString(R.string.camera))
                .icon(R.drawable.ic_camera_white_24dp)
                .iconPaddingDp(8)
                .backgroundColor(ContextCompat.getColor(getContext(), R.color.dark_theme_app_bar));
        adapter.add(builder.build());

        MaterialDialog.Builder materialDialogBuilder
                = new MaterialDialog.Builder(getActivity());
        materialDialogBuilder.adapter(adapter, new LinearLayoutManager(getActivity()));
        materialDialogBuilder.show();
    }

    // Widens each segment by the segments overlapping it and drops duplicates, repeating until
    // nothing changes, so a chain of overlapping segments becomes one range.
    private List<Integer[]> mergeTrimRanges(List<Integer[]> segments) {
        // Lists with zero or one segment are returned unchanged, and it is the same list object,
        // not a copy.
        if (segments.size() > 1) {
            List<Integer[]> result = new ArrayList<>();
            for (int i = 0; i < segments.size(); i++) {
                Integer leftRange = segments.get(i)[0], rightRange = segments.get(i)[1];

                for (int j = 0; j < segments.size(); j++) {
                    if (i != j) {
                        // With each segment's start at or before its end, this test holds exactly
                        // when i ends at or after j starts and i starts at or before j ends.
                        // Segments that only touch still count: {1000,2000} and {2000,4000} merge
                        // into {1000,4000}.
                        if ((segments.get(i)[0] >= segments.get(j)[0] || segments.get(i)[1] >= segments.get(j)[0])
                                && (segments.get(i)[0] <= segments.get(j)[1] || segments.get(i)[1] <= segments.get(j)[1])) {
                            // Only the original bounds of i are compared, not the widened
                            // leftRange and rightRange, so one pass widens each segment by its direct
                            // neighbours. Example: {1000,3000} and {2000,5000} both become
                            // {1000,5000}, and the second copy is dropped below.
                            if (segments.get(i)[0] <= segments.get(j)[0] && segments.get(i)[1] >= segments.get(j)[1]) {
                                // segment i already covers segment j
                            } else if (segments.get(i)[0] >= segments.get(j)[0] && segments.get(i)[1] <= segments.get(j)[1]) {
                                // i lies inside j, so it takes j's bounds.
                                leftRange = Math.min(leftRange, segments.get(j)[0]);
                                rightRange = Math.max(rightRange, segments.get(j)[1]);
                            } else if (segments.get(i)[0] <= segments.get(j)[1] && segments.get(i)[1] > segments.get(j)[1]) {
                                // i starts within j and ends after it, so only the start moves
                                // left to j's start.
                                leftRange = Math.min(leftRange, segments.get(j)[0]);
                            } else if (segments.get(i)[0] < segments.get(j)[0] && segments.get(i)[1] >= segments.get(j)[0]) {
                                // i starts before j and reaches into it, so only the end moves
                                // right to j's end.
                                rightRange = Math.max(rightRange, segments.get(j)[1]);
                            } else {
                                // When each segment's start is at or before its end, the four
                                // cases above cover every overlap. So this branch only logs pairs
                                // that break that order.
                                MainApplication.logExceptionWithDetails(new Exception(),
                                        "calculateVideoTrim", "error " + segments.get(i)[0]
                                                + "  " + segments.get(i)[1] + " "
                                                + segments.get(j)[0] + " " + segments.get(j)[1]);
                            }
                        }

                    }
                }
                DebugLog.debug("com.jalrito.screenrecorder", "value " + leftRange + " " + rightRange);
                // equals compares Integer values. Using == would compare the Integer objects.
                boolean isNew = true;
                for (Integer[] item : result) {
                    if (item[0].equals(leftRange) && item[1].equals(rightRange)) {
                        isNew = false;
                    }
                }
                if (isNew) {
                    result.add(new Integer[]{leftRange, rightRange});
                }
            }
            // Sort ascending by the sum of start and end.
            Collections.sort(result, new Comparator<Integer[]>() {
                @Override
                public int compare(Integer[] a, Integer[] b) {
                    return (a[0] + a[1]) - (b[0] + b[1]);
                }
            });
            // deepEquals compares the pairs by value, so the method stops when a pass changes
            // nothing. Example: {0,1000},{900,2000},{1900,3000} gives
            // {0,2000},{0,3000},{900,3000}. The second call reduces that to {0,3000}, and the
            // third call returns that single range.
            return java.util.Arrays.deepEquals(result.toArray(), segments.toArray()) ? result : mergeTrimRanges(result);
        }
        return segments;
    }

    /**
     * Only hands over the work: the source path, the target path and mergedTrimRanges go to
     * ShowVideoEdited. Gson writes the ranges as nested arrays, such as [[0,3000],[5000,7000]].
     */
    private void openEditedVideo(String saveTo) {
        Intent intent = new Intent(getActivity(), ShowVideoEdited.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("VIDEO_PATH", videoPath);
        intent.putExtra("VIDEO_FINAL", saveTo);

        String json = new com.google.gson.Gson().toJson(mergedTrimRanges);
        DebugLog.debug(TAG, "Json" + json);

        intent.putExtra("VIDEO_LIST_TRIM", json);
        startActivity(intent);
    }

    private void saveEditedVideo(final String saveTo) {
        DebugLog.debug(TAG, "executePrepare" + saveTo);

        // If the target already exists, the user is asked for a new name in the same folder. The
        // name is used exactly as typed, with no extension added, and must be 1 to 50 characters
        // long.
        if (new File(saveTo).exists()) {
            final String parentPath = new File(saveTo).getParent();
            String fileName = new File(saveTo).getName();
            final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
            dialogBuilder.title(R.string.rename);
            dialogBuilder.content(R.string.rename_video_exist);
            dialogBuilder.inputRangeRes(1, 50, R.color.error_color);
            dialogBuilder.input(null, fileName, new MaterialDialog.InputCallback() {
                @Override
                public void onInput(MaterialDialog dialog, CharSequence charSequence) {
                    final String newName = charSequence.toString();
                    final String newSaveTo = parentPath + File.separator + newName;
                    // A taken name only shows a warning; nothing is opened until a free name is
                    // entered.
                    if (new File(newSaveTo).exists()) {
                        Snackbar snackbar = Snackbar.make(
                                editActivity.coordinatorLayout, R.string.video_has_exist,
                                Snackbar.LENGTH_LONG);
                        View view = snackbar.getView();
                        // snackbar_text is the Material library's id for the snackbar message, and
                        // it is used here to recolour the warning.
                        TextView textView = view.findViewById(R.id.snackbar_text);
                        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.warming_color));
                        snackbar.show();
                    } else {
                        openEditedVideo(newSaveTo);
                    }
                }
            });
            // The input callback does the work, so the positive handler is empty. With cancelable
            // off, only the buttons can close the dialog.
            dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                }
            });
            dialogBuilder.positiveText(R.string.ok);
            dialogBuilder.negativeText(R.string.cancel);
            dialogBuilder.cancelable(false);
            dialogBuilder.show();
        } else {
            openEditedVideo(saveTo);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_video_player, container, false);

        // Other hosts leave editActivity null, while the snackbars in this class read its
        // coordinatorLayout.
        if (getActivity() instanceof EditVideoActivity) {
            editActivity = (EditVideoActivity) getActivity();
            if (editActivity.getSupportActionBar() != null) {
                editActivity.getSupportActionBar().setTitle(getString(R.string.edit_video));
            }
        }

        videoContainer = rootView.findViewById(R.id.videoSurfaceContainer);
        videoSurface = rootView.findViewById(R.id.videoSurface);
        controlButtons = rootView.findViewById(R.id.controlButtons);
        doneButton = rootView.findViewById(R.id.done_video);
        cutButton = rootView.findViewById(R.id.cut_video);
        undoButton = rootView.findViewById(R.id.undo_video);
        rangeSeekBar = rootView.findViewById(R.id.rangerSeekBar);
        scrollView = rootView.findViewById(R.id.horizontalScrollView);

        zoomOutButton = rootView.findViewById(R.id.zoomOut);
        // Shrinks the bar by a quarter of the base width while it is wider than the base. With a
        // base of 1000, 3000 steps down through 2750 and so on to 1000, and a tap at 1000 only
        // turns the scroll bar off.
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rangeSeekBar.getLayoutParams().width
                        > getSeekBarMaxWidth()) {
                    rangeSeekBar.getLayoutParams().width -= (int) (getSeekBarMaxWidth() * 0.25);
                    rangeSeekBar.requestLayout();
                    scrollView.setHorizontalScrollBarEnabled(true);
                    DebugLog.debug(TAG, "Scroll Enable" + rangeSeekBar.getLayoutParams().width);
                } else {
                    scrollView.setHorizontalScrollBarEnabled(false);
                    DebugLog.debug(TAG, "Scroll Disable" + rangeSeekBar.getLayoutParams().width);
                }
            }
        });
        ViewUtils.applyButtonStyle(getActivity(), zoomOutButton);

        zoomInButton = rootView.findViewById(R.id.zoomIn);
        // Grows the bar by a quarter of the base width while it is narrower than three times the
        // base. With a base of 1000, taps go 1000, 1250 and so on up to 3000, then stop.
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rangeSeekBar.getLayoutParams().width
                        < getSeekBarMaxWidth() * 3) {
                    rangeSeekBar.getLayoutParams().width += (int) (getSeekBarMaxWidth() * 0.25);
                    rangeSeekBar.requestLayout();
                    scrollView.setHorizontalScrollBarEnabled(true);
                    DebugLog.debug(TAG, "Scroll Enable" + rangeSeekBar.getLayoutParams().width);
                }
            }
        });
        ViewUtils.applyButtonStyle(getActivity(), zoomInButton);

        // Without a path, the editing views are hidden and the source dialog opens. loadVideo
        // makes them visible again once a video is picked.
        videoPath = getActivity().getIntent().getStringExtra("VIDEO_PATH");
        if (videoPath != null) {
            DebugLog.debug("com.jalrito.screenrecorder", "videoEdit" + videoPath);
            loadVideo();
        } else {
            rangeSeekBar.setVisibility(View.INVISIBLE);
            controlButtons.setVisibility(View.INVISIBLE);
            videoContainer.setVisibility(View.INVISIBLE);
            showAddVideoDialog();
        }

        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty selection is refused with same_time.
                if (minPosition != maxPosition) {
                    // Whole-video selections are refused. For a 60000 ms video, 0..60000 is
                    // rejected, while 0..59000 is stored as a cut.
                    if (minPosition <= 0 && maxPosition >= getDuration()) {
                        MediaUtils.showCenteredToast(getActivity(), getString(R.string.same_source_video),
                                Toast.LENGTH_LONG);
                    } else {
                        trimSegments.add(new Integer[]{minPosition, maxPosition});
                        MediaUtils.showCenteredToast(getActivity(),
                                getString(R.string.cut_in,
                                        MediaUtils.formatDuration(minPosition),
                                        MediaUtils.formatDuration(maxPosition)) + (showCutHint ? ". "
                                        + getString(R.string.can_cut_other_path) : ""),
                                Toast.LENGTH_LONG);
                        updateSeekBarRange();
                        showCutHint = false;
                    }
                } else {
                    MediaUtils.showCenteredToast(getActivity(), getString(R.string.same_time), Toast.LENGTH_LONG);
                }
            }
        });

        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After removing the last cut, the selection moves to the new last cut's bounds.
                // If no cuts remain, minPosition and maxPosition keep their values. Only the
                // fields and the bar change; the player does not seek.
                if (trimSegments.size() > 0) {
                    MediaUtils.showCenteredToast(getActivity(), getString(R.string.clear_in,
                            MediaUtils.formatDuration(trimSegments.get(trimSegments.size() - 1)[0]),
                            MediaUtils.formatDuration(trimSegments.get(trimSegments.size() - 1)[1])),
                            Toast.LENGTH_LONG);
                    trimSegments.remove(trimSegments.size() - 1);
                    if (trimSegments.size() > 0) {
                        minPosition = trimSegments.get(trimSegments.size() - 1)[0];
                        maxPosition = trimSegments.get(trimSegments.size() - 1)[1];
                        if (rangeSeekBar != null) {
                            rangeSeekBar.setSelectedMinValue(minPosition);
                            rangeSeekBar.setSelectedMaxValue(maxPosition);
                            rangeSeekBar.setSelectedMinValue(minPosition);
                        }
                    }

                    updateSeekBarRange();
                } else {
                    MediaUtils.showCenteredToast(getActivity(), getString(R.string.nothing_to_undo), Toast.LENGTH_LONG);
                }
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugLog.debug(TAG, "currentMin : " + minPosition);
                DebugLog.debug(TAG, "currentMax : " + maxPosition);
                DebugLog.debug(TAG, "getDuration() : " + getDuration());
                // Same whole-video test as cut. If it passes, the merged list can't be just
                // 0..duration unless earlier cuts join up to cover it.
                if (minPosition <= 0 && maxPosition >= getDuration()) {
                    MediaUtils.showCenteredToast(getActivity(), getString(R.string.same_source_video),
                            Toast.LENGTH_LONG);
                } else {
                    // The live selection counts as a segment even if cut was never pressed, but an
                    // empty selection is not added. It joins a copy of the cuts, so a done that is
                    // cancelled leaves the cut list as it was, and mergeTrimRanges removes a
                    // selection equal to a cut.
                    List<Integer[]> segments = new ArrayList<>(trimSegments);
                    if (minPosition != maxPosition) {
                        segments.add(new Integer[]{minPosition, maxPosition});
                    }
                    updateSeekBarRange();
                    DebugLog.debug(TAG, "videoEdit : " + videoPath);
                    if (videoPath != null) {
                        mergedTrimRanges = mergeTrimRanges(segments);
                        final List<String> items = new ArrayList<>();
                        // Adds up end minus start over the merged ranges. {0,3000} and {5000,7000}
                        // give 5000 ms in the title.
                        int totalTime = 0;
                        for (Integer[] item : mergedTrimRanges) {
                            items.add(MediaUtils.formatDurationWithCentiseconds(item[0]) + " -> "
                                    + MediaUtils.formatDurationWithCentiseconds(item[1]));
                            DebugLog.debug(TAG, item[0] + " -> " + item[1]);
                            totalTime += item[1] - item[0];
                        }
                        MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(getActivity());
                        dialogBuilder.title(getString(R.string.video_total_time, MediaUtils.formatDuration(totalTime)));
                        dialogBuilder.items(items);
                        dialogBuilder.positiveText(R.string.ok);
                        dialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                // The extension is the text after the last dot, and replace
                                // changes every occurrence of the dot plus extension, inserting
                                // the yyMMdd_HHmmss stamp before it. clip.mp4 becomes clip, then
                                // the stamp, then .mp4. With no dot at all, the extension is the
                                // whole path, nothing is replaced, and the existing file leads to
                                // the rename dialog.
                                String extension = videoPath.substring(videoPath.lastIndexOf(".") + 1);
                                String dateTime = new SimpleDateFormat("yyMMdd_HHmmss",
                                        Locale.US).format(new Date());
                                String saveTo = videoPath.replace("." + extension,
                                        dateTime + "." + extension);
                                saveEditedVideo(saveTo);
                            }
                        });
                        dialogBuilder.negativeText(R.string.choose_folder_dialog);
                        dialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                // Casts the host to EditVideoActivity and passes its
                                // storageHelper. The chooser starts in the source video's folder
                                // and skips hidden entries.
                                FolderChooserDialog.FolderPickerDialogBuilder builder
                                        = new FolderChooserDialog.FolderPickerDialogBuilder((EditVideoActivity) getActivity(),
                                        ((EditVideoActivity) getActivity()).storageHelper);
                                builder.setSkipHidden(Boolean.TRUE)
                                        .setPositiveButtonText(R.string.choose)
                                        .setNegativeButtonText(android.R.string.cancel)
                                        .setInitialPath(new File(videoPath).
                                                getParent()).show();
                            }
                        });
                        dialogBuilder.show();
                    } else {
                        MainApplication.logError("EditVideovideoEdit : " + videoPath);
                    }
                }
            }
        });

        // The controller is null until loadVideo runs, so taps before then do nothing.
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoController != null) {
                    videoController.toggleVisibility();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu != null) {
            // findItem returns null when the inflated menu has no recommend item. Otherwise that
            // item is sent to the overflow.
            MenuItem item = menu.findItem(R.id.recommend);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Reopens the source dialog, so a new video can replace the loaded one. Other ids go
            // to the superclass.
            case R.id.add_video:
                showAddVideoDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller stops polling the player before the player and its decoder are let go.
        if (videoController != null) {
            videoController.hide();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * Handles results from both the gallery and the camera, which share code 12003. A cancelled or
     * unrelated result is ignored. The returned content Uri is resolved to a file path through the
     * DATA column.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.debug(toString(), "onActivityResult in Fragment" + requestCode);
        if (requestCode == 12003
                && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                DebugLog.debug(toString(), "uri.getPath() : " + uri.toString());

                Cursor cursor = null;
                try {
                    String[] projection = {MediaStore.Video.Media.DATA};
                    cursor = getActivity().getContentResolver()
                            .query(uri, projection, null, null, null);
                    // moveToFirst is false for an empty cursor, and a null DATA value also falls
                    // through. Both lead to the cannot_get_video snackbar.
                    if (null != cursor && cursor.moveToFirst()) {
                        int column_index = cursor
                                .getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                        videoPath = cursor.getString(column_index);

                        if (videoPath != null) {
                            DebugLog.debug("com.jalrito.screenrecorder", "videoEdit" + videoPath);
                            loadVideo();
                            // The finally block below still closes the cursor on this early
                            // return.
                            return;
                        }
                    }

                    Snackbar snackbar = Snackbar.make(
                            getActivity().findViewById(android.R.id.content), R.string.cannot_get_video,
                            Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.try_another, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pickFromGallery();
                        }
                    });
                    snackbar.show();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Asks for any video through ACTION_PICK inside a chooser. The result comes back to
     * onActivityResult with code 12003. If the start throws, a toast is shown instead.
     */
    private void pickFromGallery() {
        try {
            Intent intentGallery = new Intent();
            intentGallery.setType("video/*");
            intentGallery.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intentGallery, getString(R.string.gallery)),
                    12003);
        } catch (Exception e) {
            MediaUtils.showCenteredToast(getActivity(),
                    getString(R.string.please_install_media_player), Toast.LENGTH_LONG);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_PERMISSION_SETTING) {
            // Only the first result is checked. Results follow the requested order, and both
            // requests list WRITE_EXTERNAL_STORAGE first.
            boolean allPermissionsGranted = false;
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = true;
                }
            }
            if (allPermissionsGranted) {
                loadVideo();
            } else {
                Snackbar snackbar = Snackbar.make(
                        editActivity.coordinatorLayout, R.string.storage_permissions_need_access,
                        Snackbar.LENGTH_INDEFINITE);
                // The OK action asks for both permissions again. The request is made only on
                // Android 6.0 and later, where runtime grants exist.
                snackbar.setAction(android.R.string.ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE},
                                    REQUEST_PERMISSION_SETTING);
                        }
                    }
                });
                snackbar.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Runs after the prepareAsync in surfaceCreated. The controller bounds, the live selection and
     * the bar range are all set to the whole video, 0 to the duration in milliseconds.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        videoController.setMediaPlayer(this);
        videoController.setMinPosition(0);
        videoController.setMaxPosition(getDuration());
        minPosition = 0;
        maxPosition = getDuration();
        DebugLog.debug(TAG, "onPrepared getDuration()" + getDuration());

        seekTo(1);
        rangeSeekBar.setRangeValues(0, getDuration());

        // Only a thumb whose value changed seeks the player, so the preview shows that thumb's
        // frame. If both change in one event, the max seek is issued last.
        rangeSeekBar.setOnRangeSeekBarChangeListener(
                new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                    @Override
                    public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer newMinValue, Integer newMaxValue) {
                        if (!newMinValue.equals(minPosition)) {
                            seekTo(newMinValue);
                            minPosition = newMinValue;
                        }

                        if (!newMaxValue.equals(maxPosition)) {
                            seekTo(newMaxValue);
                            maxPosition = newMaxValue;
                        }
                    }
                });
        // The override passes each number through MediaUtils.formatDuration.
        rangeSeekBar.setFormatNumber(new RangeSeekBar.b() {
            @Override
            public String a(Number number) {
                return MediaUtils.formatDuration(number.intValue());
            }
        });
        rangeSeekBar.setSelectedMinValue(0);
        rangeSeekBar.setSelectedMaxValue(getDuration());

        // A width or height of 0 means MediaPlayer has no video size for the source. That happens
        // with audio-only files, and such a source is reported as unsupported.
        if (mediaPlayer.getVideoWidth() != 0 && mediaPlayer.getVideoHeight() != 0) {
            videoController.setAnchorView(
                    videoContainer,
                    videoSurface,
                    mediaPlayer.getVideoWidth(),
                    mediaPlayer.getVideoHeight());

            // The zoom buttons appear and disappear together with the controller.
            videoController.setOnListenerShowHide(new VideoControllerView.ShowHideListener() {
                @Override
                public void onShow() {
                    zoomInButton.setVisibility(View.VISIBLE);
                    zoomOutButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onHide() {
                    zoomInButton.setVisibility(View.GONE);
                    zoomOutButton.setVisibility(View.GONE);
                }
            });
            videoController.show();
            videoController.refresh();

            // start followed at once by pause leaves the player paused, ready for the controller's
            // play control.
            mediaPlayer.start();
            mediaPlayer.pause();
        } else {
            Snackbar snackbar = Snackbar.make(
                    editActivity.coordinatorLayout, R.string.video_not_support,
                    Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.try_another, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickFromGallery();
                }
            });
            snackbar.show();
        }
    }

    /**
     * Attaches the surface before preparing, so frames go to it. The IllegalStateException catch
     * covers a player that never reached the initialized state, for example after setDataSource
     * failed.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            mediaPlayer.setDisplay(holder);
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Builds the target name from the source file name in the same way as done does, then places
     * it in the given folder. For example, clip.mp4 saved to /x becomes /x/clip, then the stamp,
     * then .mp4. The existing-file check in saveEditedVideo still applies.
     */
    public void saveToFolder(File folder) {
        String fileName = new File(videoPath).getName();
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
        String dateTime = new SimpleDateFormat("yyMMdd_HHmmss",
                Locale.US).format(new Date());
        String saveTo = fileName.replace("." + extension,
                dateTime + "." + extension);
        saveEditedVideo(folder.getAbsolutePath() + File.separator + saveTo);
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    /**
     * Returns 0 until loadVideo creates a player. With both positions still 0, cut reports
     * same_time and done reports same_source_video.
     */
    @Override
    public int getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * Fixed answers for the controller: no buffer figure, pausing and seeking in both directions
     * always allowed, and never full screen.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    /**
     * Sizes the container to the full display in pixels with no left margin. The cast requires the
     * container's parent to be a RelativeLayout.
     */
    @Override
    public void toggleFullScreen() {
        DisplayMetrics dimension = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dimension);
        RelativeLayout.LayoutParams layoutParams
                = (RelativeLayout.LayoutParams) videoContainer.getLayoutParams();
        layoutParams.width = dimension.widthPixels;
        layoutParams.height = dimension.heightPixels;
        layoutParams.leftMargin = 0;
        videoContainer.setLayoutParams(layoutParams);
    }

}
