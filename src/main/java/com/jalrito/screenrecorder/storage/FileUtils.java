/*
 * Tests writability and creates, deletes, renames and copies files, each first through java.io
 * and, if that fails, through DocumentsContract. The fallback uses the tree URI and folder path
 * saved in SettingsStore. getTreeDocumentUri maps a path under that saved folder to a document
 * URI, and returns null for any other path, so every fallback then gives false or null.
 * getExtSdCardPath finds the card root that holds a path, and getPathFromTreeUri maps a picked
 * tree URI back to a path. Exceptions from the document provider become false or null.
 */
package com.jalrito.screenrecorder.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.jalrito.utilscommon.prefs.SettingsStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File operations on plain paths, falling back to the tree URI that StorageAccessHelper saved
 * where a folder lies on an external card that java.io may not write.
 */
public class FileUtils {
    /**
     * Document ids under this provider take the form "volume:relative/path".
     */
    private static final String EXTERNAL_STORAGE_AUTHORITY = "com.android.externalstorage.documents";

    public static boolean isWritable(File file) {
        return file != null && file.canWrite();
    }

    /** Writable through java.io, or on an external card covered by the granted tree URI. */
    public static boolean isWritableLegacy(File file, Context context) {
        if (isWritable(file)) {
            return true;
        }
        // A file on the card but outside the saved folder gives false.
        return isOnExtSdCard(file, context) && getTreeDocumentUri(file, context) != null;
    }

    /** The document URI of a file under the primary storage or an external card. */
    public static Uri getDocumentUri(Context context, File file) {
        // Example: /storage/ABCD-1234/Movies/a.mp4 has card root /storage/ABCD-1234, so the id is
        // ABCD-1234:Movies/a.mp4. A file on primary storage gets an id such as
        // primary:Movies/a.mp4.
        String root = getExtSdCardPath(file, context);
        String volume;
        if (root == null) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
            volume = "primary";
        } else {
            volume = new File(root).getName();
        }
        return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_AUTHORITY, volume + ":" + relativePath(root, file));
    }

    /** Makes sure the folder exists. */
    public static boolean prepareFolder(File folder, Context context) {
        // Also false when a plain file already stands at the folder's path, since createDirectory
        // then returns isDirectory().
        return folder.isDirectory() || createDirectory(folder, context);
    }

    public static boolean isOnExtSdCard(File file, Context context) {
        return getExtSdCardPath(file, context) != null;
    }

    public static boolean isExternalFolder(File file, Context context) {
        return isOnExtSdCard(file, context);
    }

    public static boolean canWriteToFolder(File folder, Context context) {
        return isWritableLegacy(folder, context);
    }

    /** Tries to create the file and removes it again; an existing file is tested for writing. */
    public static boolean canCreateFile(File file) {
        // An existing file is only tested and is never recreated or deleted.
        if (file.exists()) {
            return file.canWrite();
        }
        try {
            boolean created = file.createNewFile();
            if (created) {
                // The probe file is removed again, and the result of delete is ignored.
                file.delete();
            }
            return created;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean canWriteTo(File file) {
        return canCreateFile(file);
    }

    /** The root folder of the external card that holds the file, or null if it is on none. */
    public static String getExtSdCardPath(File file, Context context) {
        // The app's primary folder is skipped, so only secondary volumes count as cards.
        File primary = context.getExternalFilesDir(null);
        for (File dir : context.getExternalFilesDirs(null)) {
            if (dir == null || dir.equals(primary)) {
                continue;
            }
            // Cutting at "/Android/data" turns /storage/X/Android/data/pkg/files into the card
            // root /storage/X.
            int index = dir.getAbsolutePath().lastIndexOf("/Android/data");
            if (index < 0) {
                continue;
            }
            String root = dir.getAbsolutePath().substring(0, index);
            String path = file.getAbsolutePath();
            // The separator check keeps a root of /storage/X from matching /storage/X2.
            if (path.equals(root) || path.startsWith(root + File.separator)) {
                return root;
            }
        }
        return null;
    }

    /** The folder path that a tree URI picked by the user stands for, or null. */
    public static String getPathFromTreeUri(Uri treeUri, Context context) {
        // Splits at the first colon only: "primary:Movies/Rec" gives ["primary", "Movies/Rec"].
        // Any other volume name is matched against the card roots' folder names.
        String[] parts = DocumentsContract.getTreeDocumentId(treeUri).split(":", 2);
        String root = null;
        if ("primary".equalsIgnoreCase(parts[0])) {
            root = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            for (File dir : context.getExternalFilesDirs(null)) {
                int index = dir == null ? -1 : dir.getAbsolutePath().lastIndexOf("/Android/data");
                // There is no break, so if several roots match, the last one wins.
                if (index >= 0 && new File(dir.getAbsolutePath().substring(0, index)).getName().equals(parts[0])) {
                    root = dir.getAbsolutePath().substring(0, index);
                }
            }
        }
        if (root == null) {
            return null;
        }
        // A tree with no path part, or an empty one, stands for the volume root.
        return parts.length > 1 && !parts[1].isEmpty() ? root + File.separator + parts[1] : root;
    }

    public static boolean deleteFile(File file, Context context) {
        // Also true when the file was not there at all.
        if (file.delete() || !file.exists()) {
            return true;
        }
        Uri uri = getTreeDocumentUri(file, context);
        try {
            return uri != null && DocumentsContract.deleteDocument(context.getContentResolver(), uri);
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean renameFile(File source, File target, Context context) {
        if (source.renameTo(target)) {
            return true;
        }
        Uri uri = getTreeDocumentUri(source, context);
        try {
            // The tree fallback works only within one folder, since renameDocument changes only
            // the name. A null parent throws, and that becomes false.
            return uri != null && source.getParent().equals(target.getParent())
                    && DocumentsContract.renameDocument(context.getContentResolver(), uri, target.getName()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean copyFile(File source, File target, Context context) {
        // Try-with-resources skips closing a null resource, so a null stream from getOutputStream
        // reaches the check below.
        try (InputStream in = new FileInputStream(source);
             OutputStream out = getOutputStream(target, context)) {
            if (out == null) {
                return false;
            }
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean createDirectory(File folder, Context context) {
        // An existing path counts only if it is a directory.
        if (folder.exists()) {
            return folder.isDirectory();
        }
        if (folder.mkdirs()) {
            return true;
        }
        // The fallback creates only the last folder, so its parent must already lie under the
        // saved tree.
        File parent = folder.getParentFile();
        Uri parentUri = parent == null ? null : getTreeDocumentUri(parent, context);
        try {
            return parentUri != null && DocumentsContract.createDocument(context.getContentResolver(), parentUri,
                    DocumentsContract.Document.MIME_TYPE_DIR, folder.getName()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** A stream to a new file, through java.io or else through the granted tree URI; null if neither works. */
    public static OutputStream getOutputStream(File target, Context context) {
        try {
            // FileOutputStream truncates an existing file. Its FileNotFoundException is an
            // IOException, which leads to the fallback.
            return new FileOutputStream(target);
        } catch (IOException e) {
            File parent = target.getParentFile();
            Uri parentUri = parent == null ? null : getTreeDocumentUri(parent, context);
            if (parentUri == null) {
                return null;
            }
            try {
                ContentResolver resolver = context.getContentResolver();
                // The fallback always creates the document with type video/mp4, whatever the
                // target's name.
                Uri uri = DocumentsContract.createDocument(resolver, parentUri, "video/mp4", target.getName());
                return uri == null ? null : resolver.openOutputStream(uri);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    /** The document URI of a file under the saved tree URI's folder, or null if it lies outside. */
    private static Uri getTreeDocumentUri(File file, Context context) {
        // Reads the saved tree afresh on every call, so a newly granted tree takes effect at once.
        SettingsStore settings = new SettingsStore(context);
        String treeUri = settings.getTreeUri();
        String treePath = settings.getTreeUriPath();
        String path = file.getAbsolutePath();
        if (treeUri == null || treePath == null || !(path.equals(treePath) || path.startsWith(treePath + File.separator))) {
            return null;
        }
        Uri tree = Uri.parse(treeUri);
        String treeDocId = DocumentsContract.getTreeDocumentId(tree);
        // Example: treePath /storage/X/Rec, tree id X:Rec and the file /storage/X/Rec/a.mp4 give
        // rest /a.mp4 and the id X:Rec/a.mp4. For a root tree id X:, the leading slash is dropped,
        // giving X:a.mp4.
        String rest = path.substring(treePath.length());
        String docId = rest.isEmpty() ? treeDocId
                : (treeDocId.endsWith(":") ? treeDocId + rest.substring(1) : treeDocId + rest);
        return DocumentsContract.buildDocumentUriUsingTree(tree, docId);
    }

    private static String relativePath(String root, File file) {
        String path = file.getAbsolutePath();
        // Skips the root and one separator; a path equal to the root gives "".
        return path.length() > root.length() ? path.substring(root.length() + 1) : "";
    }
}
