/*
 * Adds only constructors to TaggedValue, so it behaves the same as a distinct type.
 */
package com.calvonia.base.event;

public class TaggedValueBox<T> extends TaggedValue<T> {
    public TaggedValueBox() {
    }

    public TaggedValueBox(int index, T value) {
        super(index, value);
    }
}
