package com.calvonia.record.utils;

/**
 * Callback that receives a single int value, named progress.
 */
public interface IntEventListener{
        void onEvent(int progress);
    }
