package com.calvonia.network.observer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;

/**
 * Observer of a file download. ApiService.downloadFile streams the response into saveFile, which
 * writes it to the target path and reports progress; the saved file or the failure then arrives in
 * onDownLoadSuccess or onDownLoadFail.
 */
public abstract class DownloadObserver<T> implements Observer<T> {

    /**
     * Writes the body to destPath, creating the parent folders, and returns the written file.
     * Progress is posted to the main thread as bytes written out of the body's length.
     */
    public File saveFile(ResponseBody responseBody, String destPath) throws IOException {
        File file = new File(destPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        final long total = responseBody.contentLength();
        InputStream input = responseBody.byteStream();
        OutputStream output;
        try {
            output = new FileOutputStream(file);
        } catch (IOException e) {
            input.close();
            throw e;
        }
        try {
            byte[] buffer = new byte[8192];
            long written = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
                written += read;
                final int progress = total > 0 ? (int) (written * 100 / total) : 0;
                AndroidSchedulers.mainThread().scheduleDirect(() -> onProgress(progress, total));
            }
            output.flush();
        } finally {
            output.close();
            input.close();
        }
        return file;
    }

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(T t) {
        onDownLoadSuccess(t);
    }

    @Override
    public void onError(Throwable e) {
        onDownLoadFail(e);
    }

    @Override
    public void onComplete() {
    }

    public abstract void onDownLoadSuccess(T t);

    public abstract void onDownLoadFail(Throwable throwable);

    public abstract void onProgress(int progress, long total);
}
