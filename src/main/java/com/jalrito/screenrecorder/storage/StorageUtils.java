/*
 * Builds the list of storage volumes the app can use from /proc/mounts, the primary external
 * storage directory, the SECONDARY_STORAGE environment variable and, on KitKat and later, the
 * app's external files directories. scanStorages tests each candidate with a probe-directory write
 * and a StatFs size, and drops entries that have the same total size as another entry. If nothing
 * survives, it falls back to EXTERNAL_STORAGE and then to an external_sd subfolder, and it returns
 * the list with repeated paths removed. getStorages caches that result in a static field and
 * refreshStorages replaces it. StorageInfo holds one volume and builds its display label from
 * string resources.
 */
package com.jalrito.screenrecorder.storage;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.jalrito.screenrecorder.R;
import com.jalrito.utilscommon.MainApplication;
import com.jalrito.utilscommon.log.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Finds the mounted storage volumes (internal storage and SD cards) and caches them.
 */
public class StorageUtils {

    /**
     * Cache shared by getStorages and refreshStorages. An empty list means "not scanned yet", so a
     * scan that found nothing is repeated on every getStorages call.
     */
    private static List<StorageInfo> storages = new ArrayList<>();

    /**
     * Used only by the last-resort fallbacks. The entry is marked internal with display number -1,
     * so getLabel shows it as internal storage. A null path is ignored, and a path already in the
     * list is not added again.
     */
    private static void addIfWritable(String mount_point, List<StorageInfo> storageList) {
        if (mount_point != null && isWritable(mount_point) && !containsPath(mount_point, storageList)) {
            Long total = getTotalSpace(mount_point);
            StorageInfo localStorage = new StorageInfo(mount_point, true, canWriteDirectory(mount_point), -1, total);
            storageList.add(localStorage);
        }
    }

    private static boolean containsPath(String pathOrRoot, List<StorageInfo> storageList) {
        for (StorageInfo st : storageList) {
            if (pathOrRoot.equals(st.path))
                return true;
        }
        return false;
    }

    /**
     * Passes if the File reports both read and write access; otherwise it falls back to the probe
     * in canWriteDirectory, which may create and delete a folder on the volume.
     */
    private static boolean isWritable(String pathOrRoot) {
        return (new File(pathOrRoot).canRead() && new File(pathOrRoot).canWrite()) || canWriteDirectory(pathOrRoot);
    }


    /**
     * Remove entries with different paths but the same total size, which point to the same volume.
     * An entry whose path contains "legacy" is the one removed first.
     */
    private static void removeDuplicates(List<StorageInfo> storageList) {
        // The label lets the inner loop leave the outer loop too, once one entry is removed and
        // the recursive pass has run. Each pass removes one entry, so n entries of equal size end
        // as one. Example: "/storage/emulated/0" and "/storage/emulated/legacy" at 32 GB each
        // leave only the first. Sizes of 0 from a failed StatFs also count as equal.
        model:
        for (StorageInfo model : storageList) {
            for (StorageInfo otherModel : storageList) {
                // Another path with the same total size, so we have a duplicate
                if (!model.path.equals(otherModel.path) && model.totalSpace == otherModel.totalSpace) {
                    if (model.path.contains("legacy")) {
                        storageList.remove(model);
                    } else
                        storageList.remove(otherModel);
                    // The list was modified while looping over it, so start over
                    // on the changed list and stop iterating here.
                    removeDuplicates(storageList);
                    break model;
                }
            }
        }
    }

    /**
     * Keeps the first entry for each path in list order, so an entry inserted at index 0 wins over
     * a later one with the same path. The input list is left unchanged.
     */
    private static List<StorageInfo> distinctByPath(List<StorageInfo> list) {
        List<StorageInfo> storageInfos = new ArrayList<>();
        Set<String> paths = new HashSet<>();
        for (StorageInfo storage : list) {
            if (paths.add(storage.path)) {
                storageInfos.add(storage);
            }
        }
        return storageInfos;
    }

    public static List<StorageInfo> scanStorages(Context context) {
        List<StorageInfo> storageList = new ArrayList<>();
        // Mount points read from /proc/mounts are compared with this path to recognise the primary
        // volume.
        String def_path = Environment.getExternalStorageDirectory().getPath();
        String state = Environment.getExternalStorageState();
        // Read-only mounts still count as available, so the primary volume can still be added
        // further down with canWrite false.
        boolean def_path_available = state.equals(Environment.MEDIA_MOUNTED)
                || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY);
        // true when the primary external storage is mounted writable
        boolean def_path_writable = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        BufferedReader buf_reader = null;
        try {
            // Mount points already handled. Both the default path and vold or fuse mounts are
            // recorded, so repeated lines in /proc/mounts are skipped.
            HashSet<String> paths = new HashSet<>();
            buf_reader = new BufferedReader(new FileReader("/proc/mounts"));
            String line;
            // display numbers of non-default volumes start at 1
            int nextDisplayNumber = 1;

            while ((line = buf_reader.readLine()) != null) {
                // A plain substring test on the whole line, run before tokenizing. A match
                // anywhere, including in the options field, lets the line through.
                if (line.contains("vfat") || line.contains("/mnt") || line.contains("fuse")) {
                    // /proc/mounts fields are space-separated in the order device, mount point,
                    // filesystem type, options. They are read in that order, so the type token
                    // must be consumed before the options.
                    StringTokenizer tokens = new StringTokenizer(line, " ");
                    tokens.nextToken(); //device
                    String mount_point = tokens.nextToken();
                    // skip mount points that were already handled
                    if (paths.contains(mount_point)) {//重复的mount point
                        continue;
                    }
                    // set if storage is read only a.k.a write permission is not available
                    tokens.nextToken();//filesystem type
                    // Options are comma-separated. For example, "rw,nosuid,nodev" gives readonly
                    // false and "ro,relatime" gives true.
                    List<String> flags = Arrays.asList(tokens.nextToken().split(","));
                    boolean readonly = flags.contains("ro");
                    if (mount_point.equals(def_path)) {//默认路径
                        paths.add(def_path);

                        Long total = getTotalSpace(def_path);
                        if (total > 0) {
                            // A positive size makes the default path the internal entry at the
                            // head of the list, with display number -1. Its canWrite follows the
                            // ro flag, not a probe.
                            StorageInfo localStorage = new StorageInfo(def_path, true, !readonly, -1, total);
                            storageList.add(0, localStorage);//默认路径，放在列表的<0>
                        } else if (total < 0 && canWriteDirectory(def_path)) {
                            // nextDisplayNumber++ hands out 1 first, then 2, and so on, in the order
                            // volumes are found.
                            StorageInfo localStorage = new StorageInfo(def_path, false, true, nextDisplayNumber++, total);
                            storageList.add(localStorage);
                        }
                    } else if (line.contains("/dev/block/vold") || line.contains("/dev/fuse")) {
                        // Vold or fuse lines for secure containers, obb mounts, device-mapper or
                        // tmpfs are skipped without being recorded in paths.
                        if (line.contains("/mnt/secure") || line.contains("/mnt/asec")
                                || line.contains("/mnt/obb")
                                || line.contains("/dev/mapper")
                                || line.contains("tmpfs")) {
                            continue;
                        }
                        // Recorded before the writability test, so a later line with the same
                        // mount point is skipped even if this one is rejected.
                        paths.add(mount_point);
                        // Any exception while probing this mount point is swallowed, so one bad
                        // volume does not stop the scan.
                        try {
                            if (isWritable(mount_point) && !containsPath(mount_point, storageList)) {
                                Long total = getTotalSpace(mount_point);
                                DebugLog.debug("StorageUtils", "mount_point" + mount_point + " : total " + total);

                                if (total > 0) {
                                    // Unlike the default path, canWrite here comes from the probe
                                    // directory rather than the ro flag.
                                    StorageInfo localStorage = new StorageInfo(mount_point, false, canWriteDirectory(mount_point), nextDisplayNumber++, total);
                                    storageList.add(localStorage);
                                } else if (total < 0 && canWriteDirectory(mount_point)) {
                                    StorageInfo localStorage = new StorageInfo(mount_point, false, true, nextDisplayNumber++, total);
                                    storageList.add(localStorage);

                                }
                            }
                        } catch (Exception ex) {

                        }
                    }
                }
            }
            // the default path was not listed in /proc/mounts
            if (!paths.contains(def_path) && def_path_available) {
                Long total = getTotalSpace(def_path);
                DebugLog.debug("StorageUtils", "def_path" + def_path + " : total " + total);
                if (total > 0) {
                    // canWrite comes from the storage state rather than a probe, so a read-only
                    // mount yields a read-only internal entry.
                    StorageInfo localStorage = new StorageInfo(def_path, true, def_path_writable, -1, total);
                    storageList.add(0, localStorage);
                } else if (total < 0 && canWriteDirectory(def_path)) {
                    StorageInfo localStorage = new StorageInfo(def_path, false, true, nextDisplayNumber++, total);
                    storageList.add(localStorage);
                }
            }
            // The whole variable is treated as one path. When its size is positive it is added as
            // non-internal with display number -1, which getLabel shows as a plain SD card label.
            String secondaryStorage = System.getenv("SECONDARY_STORAGE");
            if (secondaryStorage != null && isWritable(secondaryStorage) && !containsPath(secondaryStorage, storageList)) {
                Long total = getTotalSpace(secondaryStorage);
                DebugLog.debug("StorageUtils", "secondaryStorage" + secondaryStorage + " : total " + total);
                if (total > 0) {
                    StorageInfo localStorage = new StorageInfo(secondaryStorage, false, canWriteDirectory(secondaryStorage), -1, total);
                    storageList.add(localStorage);
                } else if (total < 0 && canWriteDirectory(secondaryStorage)) {
                    StorageInfo localStorage = new StorageInfo(secondaryStorage, false, true, nextDisplayNumber++, total);
                    storageList.add(localStorage);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Returns one app-specific directory per volume, and entries can be null for
                // volumes that are not available. The entry equal to getExternalFilesDir is the
                // primary volume and is skipped.
                File[] files = context.getExternalFilesDirs("external");

                for (File file : files) {
                    if (file == null) {
                        continue;
                    }
                    if (file.equals(context.getExternalFilesDir("external"))) {
                        continue;
                    }
                    DebugLog.debug("StorageUtils", "file.getAbsolutePath()" + file.getAbsolutePath());

                    String path;
                    // The volume root is everything before "/Android/data". For example,
                    // "/storage/ABCD-1234/Android/data/<package>/files/external" becomes
                    // "/storage/ABCD-1234".
                    int index = file.getAbsolutePath().lastIndexOf("/Android/data");
                    if (index < 0) {
                        DebugLog.debug("AmazeFileUtils", "Unexpected external file dir: " + file.getAbsolutePath());
                        continue;
                    } else {
                        path = file.getAbsolutePath().substring(0, index);
                    }
                    try {
                        // Resolving symlinks lets the same volume reached through another link
                        // match by path. If this throws, the unresolved prefix is kept.
                        path = new File(path).getCanonicalPath();
                    } catch (IOException e) {
                        // let the original path
                    }
                    DebugLog.debug("StorageUtils", "path " + path + StorageUtils.canWriteDirectory(path));
                    // Added without a containsPath check, so a volume already found in
                    // /proc/mounts is added again here. removeDuplicates and distinctByPath drop
                    // such copies. The size may be 0 if StatFs fails.
                    StorageInfo localStorage = new StorageInfo(path, false, StorageUtils.canWriteDirectory(path), nextDisplayNumber, getTotalSpace(path));
                    storageList.add(localStorage);
                    nextDisplayNumber++;
                }
            }
            // Runs before the fallbacks, so they apply only when no volume survives the scan and
            // deduplication.
            removeDuplicates(storageList);
            if (storageList.size() == 0) {
                // Reports the environment variable and the primary directory before trying the
                // fallbacks.
                MainApplication.logException(new Exception("System.getenv(\"EXTERNAL_STORAGE\");" + System.getenv("EXTERNAL_STORAGE")
                        + "/nEnvironment.getExternalStorageDirectory()"
                        + Environment.getExternalStorageDirectory() + "Environment.getExternalStorageDirectory()"));
                addIfWritable(System.getenv("EXTERNAL_STORAGE"), storageList);
            }
            if (storageList.size() == 0) {
                // The path ends in "/", which distinctByPath treats as different from the same
                // path without it.
                addIfWritable(Environment.getExternalStorageDirectory().getAbsolutePath() + "/external_sd/", storageList);
            }

        } catch (FileNotFoundException e) {
            // Both handlers only log. The list built so far is still deduplicated by path and
            // returned after the finally block.
            DebugLog.error("com.jalrito.screenrecorder", "ERROR : " + MediaUtils.stackTraceToString(e));
        } catch (IOException e) {
            DebugLog.error("com.jalrito.screenrecorder", "ERROR : " + MediaUtils.stackTraceToString(e));
        } finally {
            if (buf_reader != null) {
                try {
                    buf_reader.close();
                } catch (IOException ex) {
                }
            }
        }

        return distinctByPath(storageList);
    }

    /**
     * The size is block count times block size, in bytes. Before JELLY_BEAN_MR2 the int count is
     * widened first: 1,000,000 blocks of 4096 bytes give 4,096,000,000, which is past the int
     * range. Any exception from StatFs, such as a missing path, yields 0.
     */
    private static long getTotalSpace(String path) {
        try {
            long total;
            StatFs fs = new StatFs(path);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                total = (long) fs.getBlockCount() * (fs.getBlockSize() );
            } else {
                total = fs.getBlockCountLong() * (fs.getBlockSizeLong() );
            }
            return total;
        } catch (Exception e) {
            return 0;
        }
    }
    /**
     * Scans lazily and returns the cached list object itself, so all callers share one instance.
     */
    public static List<StorageInfo> getStorages(Context context) {
        if (storages.size() == 0) {
            storages = StorageUtils.scanStorages(context);
        }
        return storages;
    }


    /**
     * Needed after volumes are mounted or removed, because getStorages never rescans a non-empty
     * cache.
     */
    public static void refreshStorages(Context context) {
        storages = StorageUtils.scanStorages(context);
    }

    /**
     * Probes by creating a "testWriteOnSDCard" subdirectory and deleting it again. If that
     * directory already exists, the volume counts as writable without any write test. The result
     * of delete is not checked.
     */
    public static boolean canWriteDirectory(String directory) {
        File file = new File(directory + "/testWriteOnSDCard");
        boolean canWrite = false;
        if (!file.exists()) {
            canWrite = file.mkdir();
        } else
            canWrite = true;
        if (canWrite) {
            file.delete();
        }
        return canWrite;
    }

    public static class StorageInfo {
        public final String path;
        public final boolean internal;
        public final boolean canWrite;
        /**
         * -1 for internal entries and some secondary ones; otherwise a number from 1 upward, in
         * the order volumes were found.
         */
        public final int displayNumber;
        public final long totalSpace;
        StorageInfo(String path, boolean internal, boolean canWrite, int displayNumber, long totalSpace) {
            DebugLog.debug("StorageUtils","path"+path+" : internal"+internal+" : canwrite"+canWrite+" : display_number"+displayNumber+" : total "+totalSpace );
            this.path = path;
            this.internal = internal;
            this.canWrite = canWrite;
            this.displayNumber = displayNumber;
            this.totalSpace = totalSpace;
        }

        /**
         * Example: internal false with displayNumber 3 gives the sd_card string followed by " 2".
         * Values of 1 or below give the sd_card string alone, and a non-writable volume gets the
         * read_only_comment string appended.
         */
        public String getLabel(Context context) {
            StringBuilder name = new StringBuilder();
            if (internal) {
                name.append(context.getString(R.string.internal_storage));
            } else if (displayNumber > 1) {
                name.append(context.getString(R.string.sd_card) + " " + (displayNumber - 1));
            } else {
                name.append(context.getString(R.string.sd_card));
            }
            if (!canWrite) {
                name.append(" " + context.getString(R.string.read_only_comment));
            }
            return name.toString();
        }

        /**
         * Turns the display number into a zero-based index: 1 gives 0 and 3 gives 2. Entries with
         * -1 give -2.
         */
        public int getSdCardIndex() {
            return displayNumber - 1;
        }
    }
}
