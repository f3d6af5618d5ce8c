/*
 * Wraps a single skin model behind a getter and setter.
 */
package com.calvonia.main.model;

public class PlaySelfModel {
    private SkinModel skin;

    public SkinModel getSkin() {
        return skin;
    }

    public void setSkin(SkinModel skin) {
        this.skin = skin;
    }
}
