/*
 * Checked exception that only carries a message, passed straight to Exception.
 */
package com.calvonia.base.exception;

public class FixFailedException extends Exception {

    public FixFailedException(String msg) {
        super(msg);
    }
}
