/*
 * Generic callback that reports either a result value or an error message.
 */
package com.calvonia.record.utils;

public interface ResultCallback<T>{
        void onSuccess(T model);
        void onFailure(String error);
    }
