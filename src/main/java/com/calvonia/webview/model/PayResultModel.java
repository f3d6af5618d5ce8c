package com.calvonia.webview.model;

/**
 * Outcome of a WeChat payment a web page started: WeChat's error code (0 paid, -1 failed, -2
 * cancelled) and the page's h5 type. WXPayEntryActivity hands it to the page, which reads it as
 * JSON.
 */
public class PayResultModel {

    private int code;
    private String type;

    public PayResultModel(int code, String type) {
        this.code = code;
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public String getType() {
        return type;
    }
}
