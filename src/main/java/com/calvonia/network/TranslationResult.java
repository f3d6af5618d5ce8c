/*
 * An HttpResult with added public translation and message text fields.
 */
package com.calvonia.network;

public class TranslationResult<T> extends HttpResult<T> {

    public String translation;
    public String message;
}
