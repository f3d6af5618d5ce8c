/*
 * Runs image compression on the io scheduler with RxJava and reports results on the main thread
 * through two callback interfaces. compressFiles validates each path in turn, creates a temporary
 * output file carrying the input's extension and hands both to BitmapCompressor.compress. The
 * subscriber sorts the results into a success list and a failure list, and onComplete passes both
 * lists on. compressFile does the same for one path via compressWithRotation and keeps its single
 * result in one-element arrays. Validation failures become failure models with codes 10001 to
 * 10003 rather than stream errors, so only exceptions thrown during the work reach onError.
 */
package com.calvonia.media.compress;

import android.text.TextUtils;

import com.calvonia.media.model.CompressImageModel;
import com.util.file.FileHelper;
import com.util.file.FileUtil;
import com.util.image.ImageUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageCompressor {

    /**
     * Receives compressFiles' output on the main thread: the successful output files in input
     * order, plus one model for each path that failed; after onError, onComplete is not called.
     */
    public interface CompressCallback {
        void onComplete(List<File> files, List<CompressImageModel> failModels);

        void onError(Throwable throwable);
    }

    /**
     * Receives compressFile's output; when onCompressed fires, exactly one of file and failModel
     * is non-null.
     */
    public interface SingleCompressCallback {
        void onCompressed(File file, CompressImageModel failModel);

        void onError(Throwable throwable);
    }

    public static void compressFiles(List<String> filePaths, final CompressCallback callback) {
        final List<File> successFiles = new ArrayList<>();
        final List<CompressImageModel> failedModels = new ArrayList<>();

        // concatMap runs one path at a time and keeps input order, so successFiles follows the
        // order of filePaths; an empty list completes at once with two empty lists.
        Observable.fromIterable(filePaths)
                .concatMap(new Function<String, ObservableSource<CompressImageModel>>() {
                    @Override
                    public ObservableSource<CompressImageModel> apply(String path) throws Exception {
                        // An empty path yields a failure model with code 10001 instead of an
                        // error, so the remaining paths still run.
                        if (TextUtils.isEmpty(path)) {
                            return Observable.just(new CompressImageModel(null, false, 10001));
                        }
                        final File file = new File(path);
                        final String suffix = FileUtil.getFileExtension(file.getName());
                        if (TextUtils.isEmpty(suffix)) {
                            return Observable.just(new CompressImageModel(null, false, 10002));
                        }

                        // The output goes to a new temporary path with the input's extension; a
                        // null result from FileHelper.createFile is reported as code 10003.
                        final File outputFile = FileHelper.createFile(ImageUtil.createTempImagePath(suffix));
                        if (outputFile == null) {
                            return Observable.just(new CompressImageModel(null, false, 10003));
                        }
                        return Observable.just(BitmapCompressor.compress(file, outputFile));
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CompressImageModel>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(CompressImageModel model) {
                        handleResult(model);
                    }

                    private void handleResult(CompressImageModel model) {
                        if (model.isSuccess()) {
                            successFiles.add(model.getFile());
                        } else {
                            failedModels.add(model);
                        }
                    }

                    // An exception thrown inside apply ends the whole batch here, and the results
                    // gathered so far are not delivered, because onComplete is never reached.
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (callback != null) {
                            callback.onComplete(successFiles, failedModels);
                        }
                    }
                });
    }

    public static void compressFile(String filePath, boolean isNeedRotation, final SingleCompressCallback callback) {
        // Single-element arrays give the anonymous Observer mutable slots, since captured locals
        // must be effectively final.
        final File[] successFile = {null};
        final CompressImageModel[] failedModel = {null};
        Observable.just(filePath)
                .map(new Function<String, CompressImageModel>() {
                    @Override
                    public CompressImageModel apply(String path) throws Exception {
                        if (TextUtils.isEmpty(path)) {
                            return new CompressImageModel(null, false, 10001);
                        }
                        final File file = new File(path);
                        final String suffix = FileUtil.getFileExtension(file.getName());
                        if (TextUtils.isEmpty(suffix)) {
                            return new CompressImageModel(null, false, 10002);
                        }

                        final File outputFile = FileHelper.createFile(ImageUtil.createTempImagePath(suffix));
                        if (outputFile == null) {
                            return new CompressImageModel(null, false, 10003);
                        }
                        // Unlike compressFiles, this path passes the caller's rotation flag
                        // through to BitmapCompressor.
                        return BitmapCompressor.compressWithRotation(file, outputFile, isNeedRotation);
                    }
                })
                .subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<CompressImageModel>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(CompressImageModel model) {
                        handleResult(model);
                    }

                    private void handleResult(CompressImageModel model) {
                        if (model.isSuccess()) {
                            successFile[0] = model.getFile();
                        } else {
                            failedModel[0] = model;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }

                    @Override
                    public void onComplete() {
                        // onNext runs once before this, so exactly one of the two slots is set
                        // when the callback fires.
                        if (callback != null) {
                            callback.onCompressed(successFile[0], failedModel[0]);
                        }
                    }
                });
    }
}
