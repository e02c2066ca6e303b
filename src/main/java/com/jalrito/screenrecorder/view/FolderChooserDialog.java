/*
 * Lets the user browse storage folders and pick one, reporting the choice to the hosting activity.
 * The builder is stored in the fragment arguments, and onCreateDialog reads it along with a
 * "current_path" argument that holds either a folder path or the marker "init" for the list of
 * storage roots. Row taps move currentFolder up, down or back to the root list, rebuild items
 * through buildAndShowFileList or buildRootList, and keep the title, the positive button and
 * "current_path" in step. The positive button checks write access before handing currentFolder to
 * the listener.
 */
package com.jalrito.screenrecorder.view;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalrito.screenrecorder.R;
import com.jalrito.screenrecorder.storage.FileUtils;
import com.jalrito.screenrecorder.storage.StorageAccessHelper;
import com.jalrito.screenrecorder.storage.StorageUtils;
import com.jalrito.utilscommon.log.DebugLog;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderChooserDialog extends DialogFragment {
    public interface FileSelectionListener  {
        void onFolderSelected(File folder);
    }

    private File currentFolder;
    private List<FileItem> items = new ArrayList<FileItem>();
    private FileSelectionListener listener;
    private FileListAdapter adapter;

    /**
     * String.compareTo is case-sensitive, so uppercase names come first; for example "Zeta" sorts
     * before "alpha".
     */
    private static class FileNameComparator implements Comparator<File> {

        public FileNameComparator() {
        }

        @Override
        public int compare(File lhs, File rhs) {
            return lhs.getName().compareTo(rhs.getName());
        }
    }

    /**
     * Collects the dialog options and packs itself into the dialog's arguments. The activity and
     * validator are transient, so they are left out whenever the builder is written out through
     * serialization.
     */
    public static class FolderPickerDialogBuilder implements Serializable {

        protected final transient AppCompatActivity activity;
        protected final transient StorageAccessHelper validator;
        /**
         * Hidden folders are skipped unless setSkipHidden(false) is called.
         */
        protected Boolean skipHidden = Boolean.TRUE;
        protected int positiveButtonText;
        protected int negativeButtonText;
        protected String initialPath;

        /**
         * The generic bound requires the activity to also implement FileSelectionListener, which
         * is the type onAttach casts the host to.
         */
        public <ActivityType extends AppCompatActivity & FileSelectionListener>
        FolderPickerDialogBuilder(
                ActivityType activity,
                StorageAccessHelper validator) {
            this.activity = activity;
            this.validator = validator;
            positiveButtonText = R.string.md_choose_label;
            negativeButtonText = android.R.string.cancel;
            initialPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        public FolderChooserDialog create() {
            FolderChooserDialog dialog = new FolderChooserDialog();
            Bundle args = new Bundle();
            args.putSerializable("builder", this);
            dialog.setArguments(args);
            return dialog;
        }

        public FolderPickerDialogBuilder setNegativeButtonText(int negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public FolderPickerDialogBuilder setPositiveButtonText(int label) {
            this.positiveButtonText = label;
            return this;
        }


        public FolderPickerDialogBuilder setSkipHidden(Boolean skipHidden) {
            this.skipHidden = skipHidden;
            return this;
        }

        public FolderPickerDialogBuilder setInitialPath(String initialPath) {
            // A null path becomes the file-system root separator, so onCreateDialog never builds a
            // File from null.
            this.initialPath = initialPath == null ? File.separator : initialPath;
            return this;
        }

        public FolderChooserDialog show() {
            FolderChooserDialog dialog = create();
            dialog.show(activity);
            return dialog;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FileSelectionListener; any other context makes this cast throw
        // ClassCastException.
        listener= (FileSelectionListener)context;
    }

    private FolderPickerDialogBuilder getBuilder() {
        return (FolderPickerDialogBuilder) getArguments().getSerializable("builder");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without read permission no folder is listed, and the method returns an error dialog that
        // has only an OK button.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
            builder.title(R.string.md_error_label);
            builder.content(R.string.md_storage_perm_error);
            builder.positiveText(android.R.string.ok);
            return builder.build();
        }

        if (getArguments() == null || !getArguments().containsKey("builder"))
            throw new IllegalStateException("You must create a FolderChooserDialogCustom using the Builder.");
        // Only the first creation seeds current_path from the builder. Every navigation step
        // rewrites it, so a recreated dialog reopens at the folder the user last reached.
        if (!getArguments().containsKey("current_path"))
            getArguments().putString("current_path", getBuilder().initialPath);

        // The "init" marker means the storage-root list is showing, so currentFolder is not built
        // from it.
        boolean goRoot = "init".equals(getArguments().getString("current_path"));
        if (!goRoot) {
            currentFolder = new File(getArguments().getString("current_path"));
        }
        adapter = new FileListAdapter(items, new FileListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int i) {
                // Kept so that a folder that cannot be listed can be undone without leaving
                // currentFolder pointing at it.
                File lastFolder = currentFolder;
                DebugLog.verbose(toString(),"currentFileList.get(i).get(\"type\")) :"+ items.get(i).getType());
                // A row typed "up" goes to the parent, a row typed "root" shows the storage list,
                // and any other row opens the folder at its path.
                if ("up".equals(items.get(i).getType())) {
                    currentFolder = currentFolder.getParentFile();
                    DebugLog.verbose(toString(),"if"+ currentFolder.getAbsolutePath());
                } else if("root".equals(items.get(i).getType())){
                   // No folder is current in the storage list, so the positive button is disabled.
                   // Storing "init" lets a recreated dialog return to this list, and the early
                   // return skips the folder-listing steps below.
                   items=buildRootList();
                    adapter.setItems(items);
                    MaterialDialog materialDialog = (MaterialDialog) getDialog();
                    materialDialog.setTitle(R.string.choose_folder_dialog);
                    materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                    getArguments().putString("current_path", "init");
                    return;
                }else{
                    currentFolder = new File(items.get(i).getPath());
                    DebugLog.verbose(toString(),"else"+ currentFolder.getAbsolutePath());
                }

                DebugLog.verbose(toString(),"current select"+ items.get(i).getPath());
                // buildAndShowFileList returns false when the folder cannot be listed; only a
                // successful listing updates the title, enables the button and saves the path.
                if (buildAndShowFileList()) {
                    MaterialDialog materialDialog = (MaterialDialog) getDialog();
                    materialDialog.setTitle(currentFolder.getAbsolutePath());
                    materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(true);
                    getArguments().putString("current_path", currentFolder.getAbsolutePath());
                } else {
                    // When the parent cannot be listed, the storage list is shown instead of an
                    // error, and currentFolder is left at that parent.
                    if ("up".equals(items.get(i).getType())) {
                        items=buildRootList();
                        adapter.setItems(items);
                        MaterialDialog materialDialog = (MaterialDialog) getDialog();
                        materialDialog.setTitle(R.string.choose_folder_dialog);
                        materialDialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);
                        getArguments().putString("current_path", "init");
                    } else {
                        Toast.makeText(getActivity(),
                                getString(R.string.fs_cant_read,
                                        currentFolder.getName()),
                                Toast.LENGTH_LONG).show();
                        // Restores the previous folder so that currentFolder matches the listing
                        // still on screen.
                        currentFolder = lastFolder;
                    }
                }
            }
        });

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder.title(goRoot ? getString(R.string.choose_folder_dialog) : currentFolder.getAbsolutePath());
        builder.adapter(adapter, new LinearLayoutManager(getActivity()));
        builder.onPositive(new MaterialDialog.SingleButtonCallback() {
             @Override
             public void onClick(MaterialDialog dialog, DialogAction which) {

                 // On API 30 and up writability comes from FileUtils.isWritable; older versions
                 // ask the builder's StorageAccessHelper.
                 if (Build.VERSION.SDK_INT>=30){
                     if (FileUtils.isWritable(currentFolder)) {
                         dialog.dismiss();
                         listener.onFolderSelected(currentFolder);
                     } else {
                         Toast.makeText(getActivity(),
                                 getString(R.string.fs_cant_write_parent_dir,
                                         currentFolder.getName()),
                                 Toast.LENGTH_LONG).show();
                     }
                 }else {
                     DebugLog.debug(FolderChooserDialog.this.getClass().getSimpleName(),"dd"+currentFolder.canWrite());
                     // Only result 1 accepts the folder. Result 2 keeps the dialog open without a
                     // message, and any other value shows the cannot-write toast.
                     int result = getBuilder().validator.getAccessState(currentFolder,getActivity().getApplicationContext());
                     if (result == 1) {
                         dialog.dismiss();
                         listener.onFolderSelected(currentFolder);
                     } else if (result != 2) {
                         Toast.makeText(getActivity(),
                                 getString(R.string.fs_cant_write_parent_dir,
                                         currentFolder.getName()),
                                 Toast.LENGTH_LONG).show();
                     }
                 }
             }
         });
        builder.onNegative(new MaterialDialog.SingleButtonCallback() {
             @Override
             public void onClick(MaterialDialog dialog, DialogAction which) {
                 dialog.dismiss();
             }
         });
        // Auto-dismiss is off so that a rejected folder leaves the dialog open; each button
        // callback dismisses the dialog itself.
        builder.autoDismiss(false);
        builder.positiveText(getBuilder().positiveButtonText);
        builder.negativeText(getBuilder().negativeButtonText);

        MaterialDialog dialog = builder.build();
        if (goRoot) {
            items=buildRootList();
            adapter.setItems(items);
            // We are in the root list of storages
            dialog.setTitle(R.string.choose_folder_dialog);
            dialog.getActionButton(DialogAction.POSITIVE).setEnabled(false);

        } else {
             // We are not in root directory
            buildAndShowFileList();
        }

        return dialog;
    }

    /**
     * Returns the subfolders of source sorted by name and drops plain files; hidden folders are
     * dropped too while the builder's skipHidden is true. It returns null when listFiles gives
     * null, as for a path that is not a directory or cannot be read, and an empty array for an
     * empty folder.
     */
    File[] listSubdirectories(File source) {
        File[] filesUnfiltered = source.listFiles();
        List<File> files = new ArrayList<>();
        if (filesUnfiltered != null) {
            for (File f : filesUnfiltered) {
                if (f.isDirectory()) {
                    if (!getBuilder().skipHidden || !f.isHidden()) {
                        files.add(f);
                    }
                }
            }
            Collections.sort(files, new FileNameComparator());
            return files.toArray(new File[files.size()]);
        }
        return null;
    }

    /**
     * Adds one row per storage from StorageUtils, with a phone icon for internal storage and an SD
     * icon for the rest, then a last row for "/". None of these rows has a type, so tapping one
     * opens its path as a folder.
     */
    private List<FileItem> buildRootList() {
        List<FileItem> list = new ArrayList<>();
        List<StorageUtils.StorageInfo> storages = StorageUtils.getStorages(getActivity().getApplicationContext());
        for (StorageUtils.StorageInfo file : storages) {
            DebugLog.verbose(toString(),"file"+file.path);
            DebugLog.verbose(toString(),"file.getDisplayName"+file.getLabel(getContext()));
            FileItem root = new FileItem();
            root.setName(file.getLabel(getContext()));
            root.setIconRes(file.internal? R.drawable.ic_phone_android_white_24dp:
                    R.drawable.ic_sd_storage_white_24dp);
            root.setPath(file.path);
            list.add(root);
        }

        FileItem root1 = new FileItem();
        root1.setName(getResources().getString(R.string.file_system_root));
        root1.setIconRes( R.drawable.ic_folder_white_24dp);
        root1.setPath("/");
        list.add(root1);

        return list;
    }

    /**
     * Returns null when currentFolder cannot be listed, so callers can keep the old list.
     * Otherwise the first row is a navigation row: it is typed "up" when the folder has a parent
     * and "root" at "/", where it leads back to the storage list. The folder rows follow in sorted
     * order.
     */
    private List<FileItem> buildFileList() {

            DebugLog.verbose(toString(),"parentFolder"+currentFolder.getAbsolutePath());
            File[] parentContents = listSubdirectories(currentFolder);
            if (parentContents == null) return null;
            List<FileItem> fileList = new ArrayList<>();

            if (currentFolder.getParent() != null) {
                FileItem up = new FileItem();
                up.setName("Up");
                up.setIconRes(R.drawable.ic_arrow_upward_white_24dp);
                up.setPath("...");
                up.setType("up");
                fileList.add(up);
            }else {
                FileItem up = new FileItem();
                up.setName("Up");
                up.setIconRes(R.drawable.ic_arrow_upward_white_24dp);
                up.setPath("...");
                up.setType("root");
                fileList.add(up);
            }
            for (int i = 0; i < parentContents.length; i++) {
                File file = parentContents[i];
                FileItem item = new FileItem();
                item.setName(file.getName());
                item.setIconRes(R.drawable.ic_folder_white_24dp);
                item.setPath(file.getAbsolutePath());
                // Builds a three-character string in r, w, x order with "-" for each missing
                // right; for example, a folder that is readable and executable but not writable
                // gives "r-x".
                String permission="";
                if (file.canRead()) {
                    permission=permission+"r";
                }else{
                    permission=permission+"-";
                }
                // The write check is split at Android R (API 30), the same version split the
                // positive button uses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (FileUtils.isWritable(file)) {
                        permission=permission+"w";
                    } else {
                        permission=permission+"-";
                    }
                }else {
                    if (FileUtils.isWritableLegacy(file, getContext())) {
                        permission=permission+"w";
                    } else {
                        permission=permission+"-";
                    }

                }
                if (file.canExecute()) {
                    permission=permission+"x";
                }else{
                    permission=permission+"-";
                }
                item.setPermissions(permission);

                fileList.add(item);
            }

        return fileList;
    }


    public void show(AppCompatActivity context) {
        // Any earlier dialog under the same tag is dismissed and removed first, so calls to this
        // method leave at most one folder chooser attached under the tag.
        Fragment frag = context.getSupportFragmentManager().findFragmentByTag("[MD_FOLDER_SELECTOR]");
        if (frag != null) {
            ((DialogFragment) frag).dismiss();
            FragmentTransaction trans = context.getSupportFragmentManager().beginTransaction();
            trans.remove(frag);
            trans.commit();
        }
        show(context.getSupportFragmentManager(), "[MD_FOLDER_SELECTOR]");
    }
    /**
     * Replaces items and the adapter's list with a new listing of currentFolder, or returns false
     * and leaves both unchanged when the folder cannot be listed. It needs adapter, so it works
     * only after onCreateDialog has created it.
     */
    public boolean buildAndShowFileList() {
        List<FileItem> fileList = buildFileList();
        if (fileList != null) {
            items=fileList;
            adapter.setItems(items);
            return true;
        }
        return false;
    }
}
