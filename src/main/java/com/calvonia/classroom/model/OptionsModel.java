/*
 * Wraps one Option, exposed through a getter and setter and null until set.
 */
package com.calvonia.classroom.model;

public class OptionsModel {
    private Option options;

    public Option getOptions() {
        return options;
    }

    public void setOptions(Option options) {
        this.options = options;
    }
}
