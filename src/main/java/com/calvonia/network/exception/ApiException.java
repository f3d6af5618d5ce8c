package com.calvonia.network.exception;

/**
 * The error every request hands to its observer: the original cause, a numeric code (the HTTP
 * status, the server's code, or a local code in the 1000s) and the message shown to the user.
 */
public class ApiException extends Exception {

    private int code;
    private String msg;

    public ApiException(Throwable throwable, int code) {
        super(throwable);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
