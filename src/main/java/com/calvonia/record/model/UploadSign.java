package com.calvonia.record.model;

/**
 * Reply of the upload-sign request: code 0 means signed; then key and signature go to the
 * uploader with the file, and url is where the file can be reached after the upload. msg tells
 * why signing failed.
 */
public class UploadSign {

    private int code;
    private String msg;
    private String key;
    private String signature;
    private String url;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getKey() {
        return key;
    }

    public String getSignature() {
        return signature;
    }

    public String getUrl() {
        return url;
    }
}
