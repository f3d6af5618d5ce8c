package com.calvonia.floatview;

/**
 * A view floating over every screen of the app, shown through the system window manager. Made by
 * FloatConfig.builder(...).build() and reached through FloatConfig.getInstance().
 */
public abstract class FloatView {

    public abstract void show();

    public abstract void hide();

    /**
     * Takes the view off the screen for good.
     */
    public abstract void remove();

    /**
     * Moves the view to x, y (pixels from the top-left of the screen).
     */
    public abstract void updatePosition(int x, int y);

    /**
     * Same as updatePosition.
     */
    public void moveTo(int x, int y) {
        updatePosition(x, y);
    }
}
