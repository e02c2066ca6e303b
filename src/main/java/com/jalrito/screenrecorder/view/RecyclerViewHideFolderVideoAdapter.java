/*
 * Binds a list of video records into a RecyclerView list and handles what the user does with each
 * item. Each VideoRecord keeps its absolute file path in its title and its display name in its
 * path: binding shows name, size, date, duration, resolution, a Glide thumbnail and an SD-card
 * badge, and a per-item popup edits, renames, deletes or shares the file. A SelectionTracker
 * drives multi-select with a contextual action bar for select all, deselect all and bulk delete,
 * while a plain tap opens the file in an external player, sometimes only after an interstitial ad
 * closes. The videos list is the shared state: binding reads it, and rename and delete change or
 * replace it. positionMap links content positions to the outer PagedAdapter given through
 * setItemAdapter, which must be set before any selection change reaches onItemStateChanged.
 */
package com.jalrito.screenrecorder.view;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.jalrito.advertisement.ads.InterstitialAdManager;
import com.jalrito.advertisement.paging.ContentAdapter;
import com.jalrito.advertisement.paging.PagedAdapter;
import com.jalrito.advertisement.paging.PagedViewHolder;
import com.jalrito.screenrecorder.MainActivity;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.ShowVideoEdited;
import com.jalrito.screenrecorder.model.FileUtils;
import com.jalrito.screenrecorder.model.VideoRecord;
import com.jalrito.screenrecorder.selection.SelectionTracker;
import com.jalrito.screenrecorder.serviceApi.MainService;
import com.jalrito.screenrecorder.storage.MediaUtils;
import com.jalrito.screenrecorder.storage.StorageUtils;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.view.ViewUtils;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Content adapter plugged into a PagedAdapter; it creates and binds only the video rows, and the
 * PagedAdapter wraps them in PagedViewHolders.
 */
public class RecyclerViewHideFolderVideoAdapter extends ContentAdapter<VideoRecord, RecyclerViewHideFolderVideoAdapter.ViewHolder>
        implements View.OnClickListener {
    /**
     * The resource Id of the background set on each item in this adapter
     */
    private final TypedValue typedValue = new TypedValue();

    /**
     * Backing list for every position-based lookup; it is replaced, not copied, by setVideos and
     * by bulk delete.
     */
    List<VideoRecord> videos;
    /**
     * Cast to MainActivity for editing, playing, ads and window flags; each such step is skipped
     * when it is another Context.
     */
    final Context context;
    /**
     * Outer adapter told about selection changes by the selection listener; null until
     * setItemAdapter is called.
     */
    private PagedAdapter itemAdapter;

    /**
     * Raw map from content position to the value the holder carries under tag_position_with_ad,
     * cast to Integer when used; it is filled during binding, so positions not yet bound have no
     * entry.
     */
    HashMap positionMap = new HashMap();
    private final SelectionTracker selectionTracker;
    /**
     * Snapshot of non-internal storages taken once in the constructor; cards mounted later are not
     * seen by this adapter.
     */
    private final List<StorageUtils.StorageInfo> removableStorages;

    public RecyclerViewHideFolderVideoAdapter(List<VideoRecord> videos, Context context) {
        this.context = context;
        // The tracker reads each item's position from the R.id.tag_position tag, which
        // onBindViewHolder sets on every holder.
        this.selectionTracker = new SelectionTracker(context, R.id.tag_position);
        // actionModeCallback is already assigned here, because field initializers run before the
        // constructor body.
        this.selectionTracker.setActionModeCallback(actionModeCallback);

        // Resolves the theme's selectableItemBackground into typedValue, with references followed
        // to the final value.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, typedValue, true);
        this.videos = videos;

        removableStorages = new ArrayList<>();
        // Keeps only non-internal storages, so findSdCardIndex can match only removable volumes.
        for (StorageUtils.StorageInfo storageInfo : StorageUtils.getStorages(context.getApplicationContext())) {
            if (!storageInfo.internal) removableStorages.add(storageInfo);
        }
    }

    /**
     * Returns the SD card index of the first non-internal storage whose path occurs anywhere in
     * folderPath, or -1 if none does. For example, a storage path "/storage/ABCD-1234" matches
     * "/storage/ABCD-1234/Movies/a.mp4". The match is by substring, not by prefix, and list order
     * decides when several storages match.
     */
    private int findSdCardIndex(String folderPath) {
        for (StorageUtils.StorageInfo storageInfo : removableStorages) {
            if (folderPath.contains(storageInfo.path))
                return storageInfo.getSdCardIndex();
        }
        return -1;
    }

    /**
     * Returns true when MainService is among the running services reported by ActivityManager;
     * onBindViewHolder calls it to pick the thumbnail placeholder for the first row.
     */
    public boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every reported service, so the match is by class name over
        // the whole list.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (MainService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onBindViewHolder(final PagedViewHolder<ViewHolder> pagedHolder, final int position) {
        // Fills one row from videos.get(position) and stores the tags that the popup, the click
        // handlers and the selection tracker later read back.
        final ViewHolder holder = pagedHolder.getView();
        // Records where this content position sits in the outer adapter, so onItemStateChanged can
        // refresh that outer row.
        positionMap.put(position, holder.getTag(R.id.tag_position_with_ad));
        // The check mark is reset on every bind because recycled holders keep the visibility of
        // the row they showed before.
        if (selectionTracker.isSelected(position)) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }

        final VideoRecord video = videos.get(position);
        ViewUtils.applyIconTint(context, holder.moreButton);
        // The row heading shows the record's path, which rename sets to the bare name the user
        // typed.
        holder.titleText.setText(video.getPath());
        holder.sizeText.setText(Formatter.formatFileSize(context, video.getFileSize()));
        // 24-hour time then month/day/year; Locale.US keeps the digits and separators the same in
        // every device language.
        DateFormat dateFormat = new SimpleDateFormat("HH:mm MM/dd/yyyy", Locale.US);
        String date = dateFormat.format(new Date(video.getDateAdded()));
        holder.timerText.setText(date);
        // A record without duration hides the field and clears its text, so a recycled holder
        // keeps no old value.
        if (video.getDuration() != null) {
            holder.durationText.setText(MediaUtils.formatDuration(video.getDuration()));
            holder.durationText.setVisibility(View.VISIBLE);
        } else {
            holder.durationText.setText("");
            holder.durationText.setVisibility(View.GONE);
        }
        // Shows height, then "x", then width; if either is null the field is blank.
        if (video.getHeight() != null && video.getWidth() != null)
            holder.resolutionText.setText(video.getHeight() + "x" + video.getWidth());
        else
            holder.resolutionText.setText("");
        // Only the first row, and only while MainService runs, gets a watermarked placeholder as
        // Glide's error drawable; it appears only when the thumbnail load fails, and on every
        // other row a failed load shows no fallback.
        if (position == 0 && isServiceRunning()) {
            Bitmap mergedBitmap = MediaUtils.addTextWatermark(context, com.jalrito.screenrecorder.R.drawable.no_video, context.getString(R.string.video_is_being_processed), context.getString(R.string.please_finish_screen_recorder));
            BitmapDrawable mergedDrawable = new BitmapDrawable(context.getResources(), mergedBitmap);
            Glide.with(context)
                    .load(video.getTitle())
                    .apply(new com.bumptech.glide.request.RequestOptions().centerCrop().error(mergedDrawable))
                    .into(holder.thumbnail);
        } else {
            // Glide loads the frame from the file path held in the title and centre-crops it into
            // the thumbnail view.
            Glide.with(context)
                    .load(video.getTitle())
                    .apply(new com.bumptech.glide.request.RequestOptions().centerCrop())
                    .into(holder.thumbnail);
        }
        // A new listener on each bind; it reads the position from the button's tag at click time.
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });
        // index 0 shows the SD icon without a number, a higher index shows the number too, and -1
        // hides both; "/storage/ABCD/x.mp4" on the card at index 2 shows the icon with "2".
        Integer index = findSdCardIndex(video.getTitle());
        if (index >= 0) {
            holder.sdCardIcon.setVisibility(View.VISIBLE);
            if (index > 0) {
                holder.sdCardCount.setVisibility(View.VISIBLE);
                holder.sdCardCount.setText(String.valueOf(index));
            } else {
                holder.sdCardCount.setVisibility(View.GONE);
            }
        } else {
            holder.sdCardIcon.setVisibility(View.GONE);
            holder.sdCardCount.setVisibility(View.GONE);
        }
        // showPopupMenu reads this tag to know which record the menu acts on.
        holder.moreButton.setTag(position);
        // The plain tag is what this adapter's onClick reads for its log line.
        holder.setTag(position);
        // The tracker and the tap handler read the position back from this tag.
        holder.setTag(R.id.tag_position, position);
    }

    @Override
    public ViewHolder createContentView(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(context);
        selectionTracker.attachView(holder);
        selectionTracker.setSelectionListener(selectionListener);
        return holder;
    }

    /**
     * The position is read once when the menu opens, and every later action, including dialog
     * callbacks, uses that captured index even if the list changes meanwhile.
     */
    public void showPopupMenu(View view) {
        final int position = (Integer) view.getTag();
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_hide_folder, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    // Hands the full file path to MainActivity; from any other Context the item
                    // does nothing.
                    case R.id.action_edit_video:
                        if (context instanceof MainActivity) {
                            ((MainActivity) context).openEditVideo(getContentItem(position).getTitle());
                        }
                        return true;
                    // Rename dialog: input 1 to 50 characters, prefilled with the current display
                    // name, with error-colour feedback outside that range.
                    case R.id.action_rename_folder:
                        MaterialDialog.Builder initialBuilder = new MaterialDialog.Builder(context);
                        initialBuilder.title(R.string.rename);
                        initialBuilder.inputRangeRes(1, 50, R.color.error_color);

                        initialBuilder.input(null, getContentItem(position).getPath(), new MaterialDialog.InputCallback() {
                            @Override
                            public void onInput(MaterialDialog dialog, CharSequence input) {
                                String renamedMedia = input.toString();
                                String originalPath = getContentItem(position).getTitle();
                                // Keeps the parent folder and swaps the file name as typed, so
                                // "/sdcard/Movies/a.mp4" with input "b.mp4" becomes
                                // "/sdcard/Movies/b.mp4"; no extension is added, so input "b"
                                // gives a file with no extension.
                                String newPath = originalPath.substring(0, getContentItem(position).getTitle().lastIndexOf(File.separator)) + File.separator + renamedMedia;
                                File targetFile = new File(newPath);
                                // An existing target stops the rename, with a warning shown only
                                // when the Context is MainActivity.
                                if (targetFile.exists()) {
                                    if (context instanceof MainActivity) {
                                        Snackbar snackbar = Snackbar.make(view, R.string.video_has_exist, Snackbar.LENGTH_LONG);
                                        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                        textView.setTextColor(ContextCompat.getColor(context, R.color.warming_color));
                                        snackbar.show();
                                    }
                                    return;
                                }
                                // FileUtils.renameFile reports success as a boolean; on false the
                                // record stays unchanged and an error snackbar shows.
                                boolean result = FileUtils.renameFile(originalPath, newPath, context);
                                if (!result) {
                                    Snackbar snackbar = Snackbar.make(view, R.string.message_rename_error, Snackbar.LENGTH_LONG);
                                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                    textView.setTextColor(ContextCompat.getColor(context, R.color.error_color));
                                    snackbar.show();
                                } else {
                                    // Runs before setTitle below, so the media entry removed is
                                    // the old path's; swapping the order would remove the new one
                                    // instead.
                                    MediaUtils.deleteMediaFiles(context, new ArrayList<String>() {
                                        {
                                            add(getContentItem(position).getTitle());
                                        }
                                    });
                                    // The record is updated in place: title gets the new full
                                    // path, path the bare name, and the date the renamed file's
                                    // modification time.
                                    getContentItem(position).setTitle(newPath);
                                    getContentItem(position).setPath(renamedMedia);
                                    getContentItem(position).setDateAdded(new File(newPath).lastModified());
                                    notifyItemChanged(position);
                                    // Registers the new path with the media scanner so other apps
                                    // can see the renamed file.
                                    MediaUtils.scanFile(context, getContentItem(position).getTitle());
                                    MediaUtils.notifyMediaScanner(context, getContentItem(position).getTitle());
                                }
                            }
                        });
                        initialBuilder.show();
                        return true;
                    // Delete asks for confirmation; only a successful FileUtils.deleteFile removes
                    // the row, and a failure keeps the list and shows an error snackbar.
                    case R.id.action_delete_folder:

                        MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                        builder.title(R.string.delete);
                        builder.content(R.string.message_question_sure);
                        builder.positiveText(android.R.string.ok);
                        builder.negativeText(android.R.string.cancel);
                        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction positiveAction) {

                                boolean result = FileUtils.deleteFile(getContentItem(position).getTitle(), context);
                                if (result) {
                                    // position is an int, so this is remove(int) and deletes by
                                    // index; the whole list is then redrawn because every later
                                    // index shifts.
                                    videos.remove(position);
                                    notifyDataSetChanged();
                                } else {
                                    Snackbar snackbar = Snackbar.make(view, R.string.message_delete_error, Snackbar.LENGTH_LONG);
                                    TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                                    textView.setTextColor(ContextCompat.getColor(context, R.color.error_color));
                                    snackbar.show();
                                }
                            }
                        });
                        builder.show();
                        return true;
                    // Opens ShowVideoEdited with the file path in the VIDEO_PATH extra instead of
                    // a system share sheet.
                    case R.id.action_share:
                        Intent i = new Intent(context, ShowVideoEdited.class);
                        i.putExtra("VIDEO_PATH", getContentItem(position).getTitle());
                        context.startActivity(i);
                        return true;
                    // Unknown items are still reported as handled so the popup closes.
                    default:
                        return true;
                }
            }
        });
        popup.show();
    }

    /**
     * Swaps in the caller's list as is and redraws everything; later changes to that list show up
     * here too.
     */
    public void setVideos(List<VideoRecord> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public void setItemAdapter(PagedAdapter itemAdapter) {
        this.itemAdapter = itemAdapter;
    }

    /**
     * Sets the action bar title to selected count over total, for example 3 of 10 gives "3/10 "
     * followed by the selected string; it needs an active action mode from the tracker.
     */
    public void updateSelectionTitle() {
        selectionTracker.getActionMode().setTitle(selectionTracker.getSelectedPositions().size() + "/"
                + videos.size() + " " +
                context.getString(R.string.selected));
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    @Override
    public void onClick(View view) {
        // Reads the plain tag set during binding and only writes a verbose log line; it opens
        // nothing.
        int position = (int) view.getTag();
        DebugLog.verbose("com.jalrito.screenrecorder", "folderPath" + getContentItem(position));
    }

    /**
     * Receives selection events from the tracker: state changes refresh the outer row, long
     * presses update the title, and plain taps outside action mode open the video.
     */
    private final SelectionTracker.SelectionListener selectionListener = new SelectionTracker.SelectionListener() {

        @Override
        public void onItemStateChanged(int position) {
            // Forwarded only when binding has recorded the outer position; the outer adapter is
            // notified because it owns the visible rows.
            if (positionMap.get(position) != null) {
                itemAdapter.notifyItemChanged((Integer) positionMap.get(position));
            }
        }

        @Override
        public void onItemClick(View view, boolean longPress) {
            if (longPress) {
                updateSelectionTitle();
            } else {
                // Playback happens only with no action mode; during selection this branch ignores
                // the tap.
                if (selectionTracker.getActionMode() == null) {
                    final int position = (Integer) view.getTag(R.id.tag_position);

                    //if this item is a video so we should open the video after click
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    final File video = new File(videos.get(position).getTitle());
                    // A file that no longer exists on disk makes the tap do nothing.
                    if (!video.exists()) return;

                    // With an interstitial due, the player is launched only from onAdClosed, using
                    // the position and intent captured at click time; otherwise it is launched at
                    // once. The ad session is started right after show().
                    if (context instanceof MainActivity && ((MainActivity) context).interstitialAdManager != null
                            && ((MainActivity) context).interstitialAdManager.shouldShow(((MainActivity) context).adSessionManager)) {
                        ((MainActivity) context).interstitialAdManager.setListener(new InterstitialAdManager.InterstitialListener() {
                            // Playback waits for onAdClosed, so nothing happens when the ad
                            // becomes ready.
                            @Override
                            public void onAdReady() {
                            }

                            @Override
                            public void onAdClosed() {
                                try {
                                    File myFile = new File(videos.get(position).getTitle());
                                    String mimeType;
                                    MimeTypeMap map = MimeTypeMap.getSingleton();
                                    String ext = MimeTypeMap.getFileExtensionFromUrl(videos.get(position).getTitle());
                                    mimeType = map.getMimeTypeFromExtension(ext);

                                    if (mimeType == null) {
                                        mimeType = "video/*";
                                    }
                                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + myFile.getAbsolutePath()));
                                    // From Android N a content URI from the FileProvider with
                                    // authority "<package>.provider" is used, with read permission
                                    // granted to the player; FileProvider throws
                                    // IllegalArgumentException for files outside its configured
                                    // paths, which ends here with a toast.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        try {
                                            // setFlags replaces any flags on the intent with just
                                            // the read grant.
                                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            Uri videoFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", myFile);
                                            intent.setDataAndType(videoFile, mimeType);
                                        } catch (IllegalArgumentException e) {
                                            Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();

                                            MainApplication.logException(e);
                                            return;
                                        }
                                    } else {
                                        // Before Android N a plain file URI is passed to the
                                        // player.
                                        intent.setDataAndType(Uri.fromFile(myFile), mimeType);
                                    }
                                    DebugLog.verbose(toString(), "mimeType : " + mimeType);
                                    // Request code 125 goes to MainActivity's result handling; a
                                    // failure to find a player is caught and reported with a
                                    // toast.
                                    try {
                                        if (context instanceof MainActivity) {
                                            ((MainActivity) context).startActivityForResult(intent, 125);
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(context, R.string.please_install_media_player, Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    // Any other failure while building the intent, such as a stale
                                    // position, is logged and nothing is opened.
                                    MainApplication.logException(e);
                                }
                            }

                        });
                        ((MainActivity) context).interstitialAdManager.show();
                        ((MainActivity) context).adSessionManager.startSession();
                    } else {
                        // Same intent building as onAdClosed but run at once, used when no
                        // interstitial is due or the Context is not MainActivity.
                        File myFile = new File(videos.get(position).getTitle());
                        String mimeType;
                        MimeTypeMap map = MimeTypeMap.getSingleton();
                        String ext = MimeTypeMap.getFileExtensionFromUrl(videos.get(position).getTitle());
                        mimeType = map.getMimeTypeFromExtension(ext);

                        if (mimeType == null) {
                            mimeType = "video/*";
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            try {
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                Uri videoFile = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", myFile);
                                intent.setDataAndType(videoFile, mimeType);
                            } catch (IllegalArgumentException e) {
                                Toast.makeText(context, R.string.do_not_support_to_play, Toast.LENGTH_LONG).show();

                                MainApplication.logException(e);
                                return;
                            }
                        } else {
                            intent.setDataAndType(Uri.fromFile(myFile), mimeType);
                        }
                        DebugLog.verbose(toString(), "mimeType : " + mimeType);
                        try {
                            if (context instanceof MainActivity) {
                                ((MainActivity) context).startActivityForResult(intent, 125);
                            }
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.please_install_media_player, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }

        // A long press updates the title and is reported as consumed, so no plain tap follows it.
        @Override
        public boolean onLongClick(View view) {
            updateSelectionTitle();
            return true;
        }
    };
    /**
     * The callback that will manage the contextual action bar
     */
    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        // Kept from onCreateActionMode so select all and deselect all can swap which one is shown.
        MenuItem selectAllItem;
        MenuItem deselectAllItem;

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // Resets the tracker and sets the translucent status flag on a MainActivity window;
            // onPrepareActionMode below clears that same flag.
            selectionTracker.reset();
            if (context instanceof MainActivity) {
                ((MainActivity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // Starts with select all shown and deselect all hidden, matching an empty selection.
            actionMode.getMenuInflater().inflate(R.menu.list_select_hide_file_menu, menu);
            selectAllItem = menu.findItem(R.id.select_all);
            selectAllItem.setVisible(true);
            deselectAllItem = menu.findItem(R.id.deselect_all);
            deselectAllItem.setVisible(false);
            // Delete, select all and deselect all go in the bar when there is room, otherwise in
            // the overflow menu.
            menu.findItem(R.id.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            selectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            deselectAllItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false tells the action mode the menu was not changed by this call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (context instanceof MainActivity) {
                    ((MainActivity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            }
            return false;
        }

        // Handles the bar actions; items it does not know return false so the action mode does not
        // treat them as handled.
        @Override
        public boolean onActionItemClicked(final ActionMode actionMode, MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.delete:
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
                    builder.title(R.string.delete);
                    builder.content(R.string.message_question_sure);
                    builder.positiveText(android.R.string.ok);
                    builder.negativeText(android.R.string.cancel);
                    builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction positiveAction) {
                            // Indices at or past the list size are skipped, and only files that
                            // deleteFile confirms removed are collected for the list update.
                            List<Integer> selected = selectionTracker.getSelectedPositions();
                            List<Integer> removedItems = new ArrayList<>();
                            for (Integer select : selected) {
                                if (select < videos.size()) {
                                    boolean result = FileUtils.deleteFile(videos.get(select).getTitle(), context);
                                    if (result) {
                                        DebugLog.verbose(toString(), "delete video: " + videos.get(select).getTitle());
                                        removedItems.add(select);
                                    }
                                }
                            }
                            // Finishing the action mode runs onDestroyActionMode, which resets the
                            // tracker, so the selection is read before this call.
                            actionMode.finish();
                            List<VideoRecord> videoRecordList = new ArrayList<>();
                            // Rebuilds the list rather than removing in place so indices never
                            // shift; with 5 items and 1 and 3 removed, items 0, 2 and 4 stay.
                            for (int i = 0; i < videos.size(); i++) {
                                if (removedItems.contains(i)) {
                                    DebugLog.verbose(toString(), "remove in Ui: " + i);

                                } else {
                                    videoRecordList.add(videos.get(i));
                                }
                            }
                            // A new list replaces the field, so a list got earlier from getVideos
                            // no longer tracks this adapter.
                            videos = videoRecordList;
                            notifyDataSetChanged();
                        }
                    });
                    builder.show();
                    return true;
                case R.id.select_all:
                    // Clearing first makes each index end selected after one toggle, including
                    // ones already selected.
                    selectionTracker.clearSelection();
                    for (int i = 0; i < videos.size(); i++) {
                        selectionTracker.toggleSelection(i);
                    }
                    updateSelectionTitle();
                    // After select all only deselect all is offered, and the reverse below.
                    selectAllItem.setVisible(false);
                    deselectAllItem.setVisible(true);
                    return true;
                case R.id.deselect_all:
                    // Each selected position is toggled once, which turns it off.
                    List<Integer> selected = selectionTracker.getSelectedPositions();
                    for (int select : selected) {
                        selectionTracker.toggleSelection(select);
                    }
                    updateSelectionTitle();
                    selectAllItem.setVisible(true);
                    deselectAllItem.setVisible(false);
                    return true;
            }
            return false;
        }
    };

    @Override
    public VideoRecord getContentItem(int position) {
        // No bounds check; an index outside the list throws from List.get.
        return videos.get(position);
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<VideoRecord> getVideos() {
        return videos;
    }

    /**
     * A View that shows an video item in a list
     */
    protected class ViewHolder extends FrameLayout {

        /**
         * The thumbnail that shows the main content represented by this item
         */
        public ImageView thumbnail;

        /**
         * The text that shows the video name
         */
        public TextView titleText;

        /**
         * The text that shows the video size
         */
        public TextView sizeText;

        /**
         * The text that shows the video date
         */
        public TextView timerText;

        /**
         * The text that shows the video duration if this item is video file
         */
        public TextView durationText;

        /**
         * The text that shows the video resolution if this item is video file
         */
        public TextView resolutionText;

        /**
         * The image that shows the selection check
         */
        public ImageView checkIcon;

        /**
         * Opens the per-item popup; its tag holds the bound position.
         */
        public ImageButton moreButton;
        /**
         * Shown when the file lies on a removable storage.
         */
        public ImageView sdCardIcon;
        /**
         * Shows the SD card index when it is above 0.
         */
        public TextView sdCardCount;

        /**
         * Inflates the item layout into this FrameLayout, so the holder itself is the row view and
         * its children are looked up once here.
         */
        public ViewHolder(Context context) {
            super(context);
            inflate(context, R.layout.hide_folders_video_item_recycler, this);
            this.thumbnail = findViewById(R.id.image);
            this.sdCardIcon = findViewById(R.id.sd_card);
            this.sdCardCount = findViewById(R.id.number_sdcard);
            this.titleText = findViewById(R.id.text);
            this.sizeText = findViewById(R.id.text_size);
            this.durationText = findViewById(R.id.duration);
            this.timerText = findViewById(R.id.timer);
            this.resolutionText = findViewById(R.id.text_resolution);
            this.moreButton = findViewById(R.id.more_vert);
            this.checkIcon = findViewById(R.id.image_check);
        }
    }

}
