// Stand-in for the shetj upload library (me.shetj.upload): entry by with(Context), written from the app's callers.
package me.shetj.upload;

import android.content.Context;

/**
 * Entry used by CoverUploader; the same uploader as UploadManager.getInstance.
 */
public class Uploader {

    public static UploadManager with(Context context) {
        return UploadManager.getInstance(context);
    }
}
