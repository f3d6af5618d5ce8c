// Stand-in for the shetj upload library (me.shetj.upload): entry by getUploadInstance(Context), written from the app's callers.
package me.shetj.upload;

import android.content.Context;

/**
 * Entry used by BatchUploadPresenter; the same uploader as UploadManager.getInstance.
 */
public class UpLoader {

    public static UploadManager getUploadInstance(Context context) {
        return UploadManager.getInstance(context);
    }
}
