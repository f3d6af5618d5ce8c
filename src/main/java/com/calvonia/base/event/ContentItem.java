package com.calvonia.base.event;

/**
 * Event posted when the teacher's content changes (code 1: a lecture was created, code 2: a
 * channel), so the teacher center reloads its counts. A type of its own, so only the subscribers
 * of content changes receive it.
 */
public class ContentItem<T> {
    private final int code;
    private final T value;

    public ContentItem(int code, T value) {
        this.code = code;
        this.value = value;
    }

    public int getCode() {
        return code;
    }

    public T getValue() {
        return value;
    }
}
