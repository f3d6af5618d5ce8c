package com;

import android.content.Context;

import com.util.log.LogUtil;
import com.util.storage.DirTypes;
import com.util.storage.StorageUtil;

import java.io.File;

/**
 * Holds the application context for the shared uikit code (toasts, downloads, record files),
 * which has no context of its own, and sets up what that code writes to: the storage root with
 * its subdirectories and the log folder. init runs once from the Application's onCreate.
 */
public class AppContextHolder {

    private static Context context;

    public static void init(Context ctx, boolean logEnabled) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        StorageUtil.init(context, null);
        LogUtil.configure(StorageUtil.getDirPath(DirTypes.LOG), logEnabled);
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return context;
    }

    /**
     * The storage root, without a trailing separator.
     */
    public static String getAppDir() {
        return new File(StorageUtil.getRootDir()).getAbsolutePath();
    }

    /**
     * The databases folder under the storage root.
     */
    public static String getAppDirs() {
        return StorageUtil.getDirPath(DirTypes.DATABASES);
    }

    /**
     * A new file path in the record folder for an edited recording.
     */
    public static String newOutputPath() {
        return newRecordFilePath();
    }

    /**
     * A new file path in the record folder, named by the current time.
     */
    public static String newRecordFilePath() {
        return StorageUtil.getDirPath(DirTypes.RECORD) + File.separator + System.currentTimeMillis() + ".mp3";
    }
}
