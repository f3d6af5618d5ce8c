// Stand-in for the shetj upload library (me.shetj.upload): plain stand-in for the upload task records, written from the app's callers.
package me.shetj.upload;

import android.content.Context;

/**
 * Plain stand-in. cleanTask drops the record of an unfinished upload of a file of the given
 * size; the stand-in uploader never starts an upload, so it keeps no such records and there is
 * nothing to drop.
 */
public class UploadUtils {

    private static UploadUtils instance;

    public static synchronized UploadUtils getInstance(Context context) {
        if (instance == null) instance = new UploadUtils();
        return instance;
    }

    public void cleanTask(int fileSize) {
    }
}
