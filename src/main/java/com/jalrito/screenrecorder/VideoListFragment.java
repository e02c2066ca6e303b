/*
 * Shows the .mp4 recordings in the folder configured in SettingsStore as a grid, with native ads
 * mixed in by a PagedAdapter that takes the video adapter as its content. Loading runs as a
 * LoadTask on the shared LoadTaskExecutor. scanVideos builds one VideoRecord per file, taking
 * duration, width and height from MediaStore by absolute path or, failing that, from the file
 * itself. The list is then sorted newest first, handed to the adapter, and the empty view is
 * toggled. onCreateView builds the grid and starts the first load, swipe-to-refresh repeats it,
 * and onDestroy cancels the latest load and releases the ads.
 */
package com.jalrito.screenrecorder;

import android.content.ContentResolver;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jalrito.advertisement.ads.NativeAdLoader;
import com.jalrito.advertisement.paging.PagedAdapter;
import com.jalrito.screenrecorder.model.VideoRecord;
import com.jalrito.screenrecorder.view.RecyclerViewHideFolderVideoAdapter;
import com.jalrito.utilscommon.BaseFragment;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import task.LoadTask;
import task.LoadTaskExecutor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoListFragment extends BaseFragment {

    private MainActivity activity;
    private RecyclerView recyclerView;
    private RecyclerViewHideFolderVideoAdapter adapter;
    private PagedAdapter adAdapter;
    private SettingsStore settings;
    private LinearLayout emptyLayout;
    private ContentResolver contentResolver;
    private SwipeRefreshLayout swipeRefresh;
    private LoadTask<List<VideoRecord>> loadTask;
    private int columnCount;

    /**
     * Returns an empty list when the folder is missing or unreadable, since listFiles then gives
     * null and the loop runs zero times.
     */
    private List<VideoRecord> scanVideos() {
        List<VideoRecord> videos = new ArrayList<>();

        File rootDir = new File(settings.getVideoFolder());
        File[] files = rootDir.listFiles();

        int fileCount = (files != null && files.length > 0) ? files.length : 0;
        for (int i = 0; i < fileCount; ++i) {
            File file = files[i];
            // The extension is whatever follows the last dot in the absolute path; for example,
            // "/rec/clip.MP4" gives "MP4", which matches case-insensitively, while directories are
            // excluded by isFile.
            String ext = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1);

            if (file.isFile() && ("mp4".equalsIgnoreCase(ext))) {

                VideoRecord video = new VideoRecord();
                video.setTitle(file.getAbsolutePath());   // full path
                video.setPath(file.getName());          // filename
                video.setDateAdded(file.lastModified());   // In ms!
                video.setFileSize(file.length());         // In bytes!

                // The absolute path stored in the title is the key that loadVideoMetadata and
                // retrieveMetadata use to find the media.
                loadVideoMetadata(video);

                videos.add(video);
            }
        }
        return videos;
    }

    /**
     * Looks up duration, width and height in the external video MediaStore collection by matching
     * the DATA column against the absolute path, reading only the first matching row. Columns are
     * fetched through projection[1] to projection[3], so reordering the projection array changes
     * which field each value fills.
     */
    private void loadVideoMetadata(VideoRecord video) {
        Uri videoUri = MediaStore.Video.Media.getContentUri("external");
        String[] projection = { MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT
        };
        String selection = MediaStore.Video.Media.DATA + " = ?";

        String[] selectionArgs = {video.getTitle()
        };
        Cursor cursor = contentResolver.query(videoUri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int colIdx = cursor.getColumnIndexOrThrow(projection[1]);
                video.setDuration(cursor.getLong(colIdx));
                colIdx = cursor.getColumnIndexOrThrow(projection[2]);
                video.setWidth(cursor.getInt(colIdx));
                colIdx = cursor.getColumnIndexOrThrow(projection[3]);
                video.setHeight(cursor.getInt(colIdx));
                cursor.close();
            } else {
                // The cursor is closed on both branches before any fallback; with no row, or no
                // cursor at all, the metadata is read from the file by retrieveMetadata.
                cursor.close();
                retrieveMetadata(video);
            }
        } else {
            retrieveMetadata(video);
        }
    }

    /**
     * Each call replaces loadTask, so onDestroy can only cancel the latest load. The scan and sort
     * run in doInBackground, and onPostExecute then replaces the adapter's list and updates the
     * empty view.
     */
    private void reloadVideos() {
        loadTask = new LoadTask<List<VideoRecord>>() {
            @Override
            protected List<VideoRecord> doInBackground() {
                List<VideoRecord> videos = scanVideos();
                sortByDate(videos);
                return videos;
            }

            @Override
            protected void onPostExecute(List<VideoRecord> result) {
                adapter.setVideos(result);
                updateEmptyView();
            }
        };

        LoadTaskExecutor executor = LoadTaskExecutor.getExecutor();
        executor.setPriority(Thread.MIN_PRIORITY);
        executor.execute(loadTask);
    }

    /**
     * Shows exactly one of the grid or the empty layout, based on the adapter's list size, and in
     * both cases stops the swipe-refresh spinner.
     */
    private void updateEmptyView() {
        if (adapter.getVideos().size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        } else {

            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // settings is created here, before onCreateView, because refresh returns early while it is
        // null and the ad setup reads the video folder and premium flag from it.
        settings = new SettingsStore(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.screen_recorder_layout, container, false);
        if (getActivity() instanceof MainActivity) {
            this.activity = (MainActivity) getActivity();
            if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).getSupportActionBar() != null) {
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.app_name));
            }
        }

        // columnCount sets the grid width and also the ad spacing and the span of full-width rows
        // below.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            columnCount = 4;
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            columnCount = 2;
        }

        //Swipe refresh implementation
        swipeRefresh = rootView.findViewById(R.id.refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadVideos();
            }
        });

        //Empty view implementation
        emptyLayout = rootView.findViewById(R.id.empty_layout);

        //RecyclerView implementation
        recyclerView = rootView.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(false);
        contentResolver = getActivity().getContentResolver();

        adapter = new RecyclerViewHideFolderVideoAdapter(new ArrayList<>(), getActivity());

        // The ad adapter, not the video adapter, is attached to the RecyclerView, and the video
        // adapter keeps a reference back to it through setItemAdapter. Portrait uses the BANNER2
        // ad style and landscape uses NOBANNER.
        adAdapter = new PagedAdapter<>(getActivity());
        adAdapter.setAdType(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? NativeAdLoader.AdStyle.BANNER2 : NativeAdLoader.AdStyle.NOBANNER);
        adAdapter.setContent(adapter);
        adapter.setItemAdapter(adAdapter);

        // Sets AdAdapter parameters
        adAdapter.setAdLimit(settings.getPremium() ? 0 : 2);
        try
        {
            // itemSize counts every entry in the folder, not only .mp4 files. The interval is a
            // whole number of rows, at least three: with 2 columns and 10 entries it is 2 * max(3,
            // 5) = 10 items, and with 4 entries it is 2 * max(3, 2) = 6. The offset is one row
            // unless the folder fits in a single row.
            int itemSize = new File(settings.getVideoFolder()).listFiles().length;

            adAdapter.setAdInterval(columnCount * Math.max(3, itemSize / columnCount));
            adAdapter.setAdOffset(itemSize <= columnCount ? 0 : columnCount);
        }
        catch (Exception e)
        {
            // If listing fails, for example when listFiles returns null for a missing folder, ads
            // fall back to every three rows with no offset.
            adAdapter.setAdInterval(columnCount * 3);
            adAdapter.setAdOffset(0);
        }

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columnCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adAdapter.getItemViewType(position) != 1 ? 1 : columnCount; // view type 1 spans the full row
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adAdapter);

        // The first load starts here, once recyclerView and emptyLayout exist, which refresh
        // requires.
        refresh();

        return rootView;
    }

    @Override
    public void onDestroy() {
        DebugLog.verbose("com.jalrito.screenrecorder", "onDestroy Screen RecorderFragment");
        // Both checks cover an onDestroy that runs without a load having started or onCreateView
        // having built the ad adapter.
        if (loadTask != null) {
            loadTask.cancel();
        }
        if (adAdapter != null) {
            adAdapter.releaseAds();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        DebugLog.verbose(getClass().getSimpleName(), "onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        DebugLog.verbose(getClass().getSimpleName(), "onResume");
        super.onResume();
    }


    //Method:to refresh the current fragment

    public void refresh() {
        // Returns without loading until onCreate and onCreateView have set settings and
        // recyclerView.
        if (settings == null || recyclerView == null) {
            return;
        }
        reloadVideos();
        // Both views stay hidden after the load is queued; updateEmptyView shows one of them again
        // when the load completes.
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.GONE);
    }

    /**
     * Reads duration, width and height straight from the file at the record's absolute path.
     * Values arrive as strings, and null or empty ones are skipped. Any failure, including a
     * non-numeric value, is logged and leaves the fields not yet set unchanged.
     */
    public void retrieveMetadata(VideoRecord video) {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        String duration = "";
        String width = "";
        String height = "";
        if (video.getTitle() != null) {
            try {
                metaRetriever.setDataSource(video.getTitle());
                duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                width = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                height = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

                if (!TextUtils.isEmpty(duration)) {
                    video.setDuration(Long.valueOf(duration));
                }
                if (!TextUtils.isEmpty(width)) {
                    video.setWidth(Integer.valueOf(width));
                }
                if (!TextUtils.isEmpty(height)) {
                    video.setHeight(Integer.valueOf(height));
                }
            } catch (Exception e) {
                DebugLog.error("com.jalrito.screenrecorder", "ERROR: setInfo - " + e.getMessage());
            } finally {
                // The retriever is released in finally whether extraction succeeded or threw; a
                // failure in release itself is only logged.
                try {
                    metaRetriever.release();
                } catch (IOException e) {
                    DebugLog.error("com.jalrito.screenrecorder", "ERROR: release - " + e.getMessage());
                }
            }
        }

    }


    //Method:To sort the files by recently

    public void sortByDate(List<VideoRecord> videos) {
        // Comparing a2 to a1 reverses the natural order, so the newest modification time comes
        // first; records dated 1000 and 2000 ms end up ordered 2000, 1000.
        Collections.sort(videos, new Comparator<VideoRecord>() {
            @Override
            public int compare(VideoRecord a1, VideoRecord a2) {
                return a2.getDateAdded().compareTo(a1.getDateAdded());
            }
        });
    }

}
