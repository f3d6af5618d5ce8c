/*
 * Callbacks reporting an upload's start, progress, error message, success or cancellation.
 */
package com.calvonia.media.upload;

public interface UploadListener{

    void onStart();

    void onProgress(long progress);

    void onError(String msg);

    void onSuccess();

    void onCancel();
}
