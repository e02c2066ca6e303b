/*
 * Path-string wrappers around the storage package's FileUtils. deleteFile forwards directly, while
 * renameFile first checks that the source exists and then logs whether the storage-layer rename
 * succeeded or failed.
 */
package com.jalrito.screenrecorder.model;

import android.content.Context;

import com.jalrito.utilscommon.log.DebugLog;

import java.io.File;

public class FileUtils {

    public static Boolean deleteFile(String path, Context context) {
        return com.jalrito.screenrecorder.storage.FileUtils
                .deleteFile(new File(path), context);
    }

    public static boolean renameFile(String path, String newPath, Context context) {
        File src = new File(path);
        File dest = new File(newPath);
        // A missing source returns false without attempting the rename or logging anything.
        if (src.exists()) {
            if (com.jalrito.screenrecorder.storage.FileUtils.renameFile(src, dest, context)) {
                DebugLog.verbose("com.jalrito.screenrecorder", "renameFile : \n" + src.getAbsolutePath() + " \n"
                        + "To : " + dest.getAbsolutePath());

                return true;
            } else {
                DebugLog.error("com.jalrito.screenrecorder", "ERROR renameFile : \n" + src.getAbsolutePath() + " \n"
                        + "To : " + dest.getAbsolutePath());
            }
        }

        return false;
    }

}
