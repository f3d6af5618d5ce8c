/*
 * Pairs an int nameId with an on/off flag, both public and set only at construction.
 */
package com.calvonia.classroom.model;

public class SettingModel {

    public int nameId;
    public boolean isOpen;

    public SettingModel(int nameId, boolean isOpen) {
        this.nameId = nameId;
        this.isOpen = isOpen;
    }
}
