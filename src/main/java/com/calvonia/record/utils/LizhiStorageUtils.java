package com.calvonia.record.utils;

import android.content.Context;

import java.io.File;

/**
 * The app's own media cache folder: the cache proxy keeps proxied audio and video there, and
 * previewed files are saved there. It lies under the app's cache directory (the external one when
 * there is one), so the system may clear it and no storage permission is needed.
 */
public class LizhiStorageUtils {

    private static final String INDIVIDUAL_DIR_NAME = "video-cache";

    public static File getIndividualCacheDirectory(Context context) {
        File cacheDir = context.getExternalCacheDir();
        if (cacheDir == null) {
            cacheDir = context.getCacheDir();
        }
        File dir = new File(cacheDir, INDIVIDUAL_DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
