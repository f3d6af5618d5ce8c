/*
 * Adds only constructors to TaggedValue, giving the same behaviour under a separate type.
 */
package com.calvonia.base.event;

public class TaggedValueSlot<T> extends TaggedValue<T>{
    public TaggedValueSlot() {
    }

    public TaggedValueSlot(int index, T value) {
        super(index, value);
    }
}
