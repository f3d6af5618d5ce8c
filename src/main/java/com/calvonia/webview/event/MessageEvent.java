package com.calvonia.webview.event;

/**
 * Immutable pairing of an integer event type with a payload; subscribers use the type to know what
 * kind the payload is.
 */
public class MessageEvent<T> {

    private int type;
    private T payload;

    public MessageEvent(int type, T payload) {
        this.type = type;
        this.payload = payload;
    }

    public int getType() {
        return type;
    }

    public T getPayload() {
        return payload;
    }
}
