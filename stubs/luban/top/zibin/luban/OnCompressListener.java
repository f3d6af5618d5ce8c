// Stand-in for Luban (top.zibin.luban): the callback of an asynchronous compression, written from the app's callers.
package top.zibin.luban;

import java.io.File;

/**
 * Called on the main thread for each loaded image, in load order: onStart, then onSuccess with the
 * compressed file or onError with the reason.
 */
public interface OnCompressListener {

    void onStart();

    void onSuccess(File file);

    void onError(Throwable e);
}
