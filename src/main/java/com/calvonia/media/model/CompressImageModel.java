package com.calvonia.media.model;

import java.io.File;

/**
 * Result of compressing (or uploading) one image: the file, whether it worked, and on failure an
 * error code (10001-10005 from the compressors, or the server's code) with an optional message
 * the failure list shows.
 */
public class CompressImageModel {

    private File file;
    private boolean success;
    private int errorCode;
    private String errorMsg;

    public CompressImageModel(File file, boolean success, int errorCode) {
        this(file, success, errorCode, null);
    }

    public CompressImageModel(File file, boolean success, int errorCode, String errorMsg) {
        this.file = file;
        this.success = success;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public File getFile() {
        return file;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
