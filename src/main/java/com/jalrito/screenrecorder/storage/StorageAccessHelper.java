/*
 * Decides whether a folder can be written and, for removable SD card folders on Lollipop and
 * later, asks the user for access through the system folder picker. getAccessState tests the
 * folder and, when an SD card folder exists but cannot be written, calls showAccessDialog. Its
 * Open button starts the picker with request code 3, and the picker's result Intent is meant to
 * reach handleResultIntent, which takes persistable read and write permission and stores the
 * granted tree URI. Cancel reports the path to the listener set through setListener, if one is
 * set.
 */
package com.jalrito.screenrecorder.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;
import com.jalrito.utilscommon.prefs.SettingsStore;

import java.io.File;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public class StorageAccessHelper {

    private final Activity activity;
    /**
     * Stays null until setListener is called; it is notified only when the access dialog is
     * cancelled.
     */
    private AccessDeniedListener listener;

    public StorageAccessHelper(Activity act) {
        activity = act;
    }

    public interface AccessDeniedListener {
        void onDenied(String path);
    }

    private void requestTreeAccess(String path) {
        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // EXTRA_INITIAL_URI is honoured from API 26, so on older versions the picker opens at
            // its own default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Context context = activity.getApplicationContext();
                Uri uri = FileUtils.getDocumentUri(context, new File(path));
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            }
            // The code that receives the activity result must match request code 3 to route the
            // returned Intent to handleResultIntent.
            activity.startActivityForResult(intent, 3);
        } catch (Exception e) {
            MainApplication.logException(e);
            Toast.makeText(activity, R.string.turn_on_document, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks whether the folder can be written to and asks for access if needed.
     *
     * @param file    file, can be a folder to test for
     * @param context context
     * @return 1 if the folder is writable, 2 if access has to be granted (the access dialog is shown), 0 otherwise
     */

    public int getAccessState(File file, Context context) {
        DebugLog.verbose("StorageFrameworkHelper", "folder: " + file.getAbsolutePath());

        FileUtils.prepareFolder(file, context);
        boolean lollipopOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        boolean onExtSdCard = FileUtils.isOnExtSdCard(file, context);
        // Only SD card paths on Lollipop and later are checked against the folder itself; a
        // missing folder or a plain file returns 0 without showing any dialog.
        if (lollipopOrLater && onExtSdCard) {
            if (file.exists() && file.isDirectory()) {
                if (FileUtils.canWriteToFolder(file, context)) {
                    return 1;
                } else {
                    // no write access, so we will do a hard request now
                    showAccessDialog(file.getAbsolutePath());

                    // 2 means the answer is pending: the user decides in the dialog, and any
                    // access granted arrives later through handleResultIntent.
                    return 2;
                }
            } else {
                return 0;
            }
        }
        // the API 19 workarround
        else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT && FileUtils.isOnExtSdCard(file, context)) {
            // On KitKat, SD card folders are reported writable without any test.
            return 1;
        }

        // the usual request
        File newFile = new File(file, "DummyFile");
        // For every other case, whether a file named DummyFile can be created inside the folder
        // decides between 1 and 0.
        if (FileUtils.canCreateFile(newFile)) {
            return 1;
        } else {
            return 0;
        }
    }

    public void showAccessDialog(final String path) {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(activity);
        dialog.title(R.string.needsaccess);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.lexadrawer, null);
        dialog.customView(dialogView, true);
        TextView textView = dialogView.findViewById(R.id.description);
        // From Android O the text names the full folder path; earlier versions name the SD card
        // root from getExtSdCardPath and show a different illustration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String text = activity.getString(R.string.needsaccesssummary2, new File(path).getAbsolutePath());
            textView.setText(text);
            ImageView imageView = dialogView.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.operate_write);
        } else {
            String uriPath = FileUtils.getExtSdCardPath(new File(path), activity);
            textView.setText(activity.getString(R.string.needsaccesssummary) + " (" + uriPath +") " + activity.getString(R.string.needsaccesssummary1));
            ImageView imageView= dialogView.findViewById(R.id.icon);
            imageView.setImageResource(R.drawable.sd_operate_step);
        }
        dialog.positiveText(R.string.open);
        dialog.negativeText(R.string.cancel);

        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                requestTreeAccess(path);
            }
        });
        dialog.onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                if (listener != null)
                    listener.onDenied(path);
            }
        });

        MaterialDialog materialDialog = dialog.build();
        // If showing fails, the error is only logged, so neither callback can run and the listener
        // is not told.
        try {
            materialDialog.show();
        } catch (Exception e) {
            MainApplication.logException(e);
        }
    }

    public void handleResultIntent(Intent intent)  {
        Uri treeUri = intent.getData();
        // A result without a data URI changes nothing: no permission is taken and nothing is
        // saved.
        if(treeUri != null) {
            int takeFlags = intent.getFlags();
            // Only the read and write grant bits are kept from the returned flags, because
            // takePersistableUriPermission accepts just those.
            takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                activity.getContentResolver().takePersistableUriPermission(treeUri, takeFlags);
            }

            String actualPath = FileUtils.getPathFromTreeUri(treeUri, activity.getApplicationContext());
            DebugLog.verbose("StorageFrameworkHelper", "URI" + treeUri.toString() + "-URI_PATH" + actualPath);
            // save the uri
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("URI", treeUri.toString()).apply();
            // The URI is also stored under the key URI in the default shared preferences just
            // above; SettingsStore keeps it paired with the resolved folder path.
            new SettingsStore(activity.getApplicationContext()).saveTreeUri(treeUri.toString(), actualPath);
            Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.sd_card_access, actualPath), Toast.LENGTH_SHORT).show();
        }
    }

    public void setListener(AccessDeniedListener accessDeniedListener) {
        this.listener = accessDeniedListener;
    }
}
