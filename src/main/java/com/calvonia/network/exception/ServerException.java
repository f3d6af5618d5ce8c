/*
 * Unchecked error carrying a server code and message in its own fields; the message is not passed
 * to RuntimeException, so getMessage() returns null.
 */
package com.calvonia.network.exception;

public class ServerException extends RuntimeException {
    private int errorCode;
    private String errorMessage;

    public ServerException(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
