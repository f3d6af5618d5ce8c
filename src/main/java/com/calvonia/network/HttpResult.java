package com.calvonia.network;

/**
 * The envelope every endpoint answers with: a numeric code, a message and the payload. Code 0 means
 * success; any other code is a server-side failure whose msg says why.
 */
public class HttpResult<T> {

    private int code;
    private String msg;
    private T data;

    public boolean isSuccess() {
        return code == 0;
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

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
