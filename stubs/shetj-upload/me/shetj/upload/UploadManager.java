// Stand-in for the shetj upload library (me.shetj.upload): plain stand-in uploader that always fails, written from the app's callers.
package me.shetj.upload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Plain stand-in. The real uploader sends the file with the key and signature the app got from
 * its backend to a storage server that accepts those signatures; there is no such server here.
 * So every upload ends in the callback's failure with a message saying so, posted to the main
 * thread as a network result would be. No bytes are sent, so no progress is reported, and never
 * a success. cancel() drops the failures not yet delivered.
 */
public class UploadManager {

    static final String NO_SERVER = "上传失败：没有可用的上传服务器";

    private static UploadManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debug;

    public static synchronized UploadManager getInstance(Context context) {
        if (instance == null) instance = new UploadManager();
        return instance;
    }

    public UploadManager setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public void upload(String key, String path, String signature, UploadCallback<String> callback) {
        if (debug) Log.d("UploadManager", "upload " + path + " as " + key + ": no upload server");
        handler.post(() -> callback.onFailure(NO_SERVER));
    }

    public void cancel() {
        handler.removeCallbacksAndMessages(null);
    }
}
