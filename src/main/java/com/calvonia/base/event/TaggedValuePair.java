/*
 * Adds only constructors to TaggedValue; behaviour is identical under its own type.
 */
package com.calvonia.base.event;

public class TaggedValuePair<T> extends TaggedValue<T>{
    public TaggedValuePair() {
    }

    public TaggedValuePair(int index, T value) {
        super(index, value);
    }
}
