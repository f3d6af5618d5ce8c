package com.calvonia.record.utils;

/**
 * Callback that receives a single int value, an event code.
 */
public interface IntEventListener{
        void onEvent(int event);
    }
