// Stand-in for the shetj upload library (me.shetj.upload): the obfuscated entry to the plain stand-in uploader, written from the app's callers.
package me.shetj.upload;

import android.content.Context;

/**
 * The uploader under its obfuscated names (RecordReleaseAdapter, ProgressAnimator): a(Context)
 * getInstance; a(boolean) setDebug; a(key, path, signature, callback) upload; a() cancel. It
 * runs through UploadManager, a plain stand-in, so every upload reports failure (c.b or d.b)
 * and never success.
 */
public class a {

    private static a instance;

    private final UploadManager manager;

    private a(UploadManager manager) {
        this.manager = manager;
    }

    public static synchronized a a(Context context) {
        if (instance == null) instance = new a(UploadManager.getInstance(context));
        return instance;
    }

    public a a(boolean debug) {
        manager.setDebug(debug);
        return this;
    }

    public void a(String key, String path, String signature, c<String> callback) {
        manager.upload(key, path, signature, new UploadCallback<String>() {
            @Override
            public void onSuccess(String result) {
                callback.a(result);
            }

            @Override
            public void onProgress(long current, long total) {
                callback.a(current, total);
            }

            @Override
            public void onFail(String msg) {
                callback.b(msg);
            }
        });
    }

    public void a(String key, String path, String signature, d<String> callback) {
        manager.upload(key, path, signature, new UploadCallback<String>() {
            @Override
            public void onSuccess(String result) {
                if (callback != null) callback.a(result);
            }

            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onFail(String msg) {
                if (callback != null) callback.b(msg, -1);
            }
        });
    }

    public void a() {
        manager.cancel();
    }
}
