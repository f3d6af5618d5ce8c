// Stand-in for the shetj upload library (me.shetj.upload): the upload callback, written from the app's callers.
package me.shetj.upload;

/**
 * Result of one upload: onProgress while bytes go out, then onSuccess or a failure. The app's
 * callers override the failure under two names (the Kotlin ones onFail, RecordListAdapter
 * onFailure), so both are here: the uploader calls onFailure, which by default hands on to
 * onFail.
 */
public interface UploadCallback<T> {

    void onSuccess(T result);

    void onProgress(long current, long total);

    default void onFail(String msg) {
    }

    default void onFailure(String msg) {
        onFail(msg);
    }
}
