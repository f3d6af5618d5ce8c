/*
 * Pairs an int index with a value of any type, both readable and replaceable through getters and
 * setters. The no-argument constructor leaves the index 0 and the value null.
 */
package com.calvonia.base.event;

public class TaggedValue<T> {
    private int index;
    private T value;

    public TaggedValue() {
    }

    public TaggedValue(int index, T value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
