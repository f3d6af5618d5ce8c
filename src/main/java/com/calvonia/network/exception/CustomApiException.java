/*
 * ApiException whose message is copied from the wrapped throwable, which must therefore be
 * non-null.
 */
package com.calvonia.network.exception;

public class CustomApiException extends ApiException {

    public CustomApiException(Throwable throwable, int code) {
        super(throwable, code);

        setMsg(throwable.getMessage());
    }
}
