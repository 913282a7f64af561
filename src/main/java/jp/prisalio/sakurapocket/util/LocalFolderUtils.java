package jp.prisalio.sakurapocket.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import jp.prisalio.sakurapocket.util.consts.CustomizeConstants;

/**
 * The cache folder that content shared from other apps is copied into before it is uploaded:
 * "&lt;external cache dir&gt;/.sakurapocket" (the internal cache dir when there is no external
 * one). It holds at most 5 files, like the single-file share in SelectActivity.
 */
public class LocalFolderUtils {

    /**
     * The most files kept in the cache folder.
     */
    private static final int MAX_CACHE_FILES = 5;

    /**
     * The cache file for the given name (only its last segment is used). The cache folder is
     * created if needed; the file itself is not.
     */
    public static File getCacheFile(Context context, String name) {
        File dir = getCacheDir(context);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Keeping only the last segment means a name containing slashes still lands inside the
        // cache folder.
        return new File(dir, new File(name).getName());
    }

    /**
     * Makes room for count new files: deletes the oldest files (by last-modified time) until at
     * most 5 - count remain, so with count 5 or more the folder is emptied. The folder itself is
     * kept.
     */
    public static void cacheOut(Context context, int count) {
        // This is null when the folder does not exist yet or cannot be listed.
        File[] files = getCacheDir(context).listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                // Oldest first, so the loop below deletes from the start.
                return Long.compare(file1.lastModified(), file2.lastModified());
            }
        });
        // Example: 7 files and count 2 delete 4, leaving 3. When fewer files are present than 5 -
        // count allows, this is zero or negative and nothing is deleted.
        int deleteCount = Math.min(files.length, files.length + count - MAX_CACHE_FILES);
        for (int i = 0; i < deleteCount; i++) {
            FileUtils.deleteRecursive(files[i]);
        }
    }

    private static File getCacheDir(Context context) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        return new File(base.getAbsolutePath() + CustomizeConstants.HIDDEN_FOLDER);
    }
}
