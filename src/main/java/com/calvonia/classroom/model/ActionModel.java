/*
 * Plain holder of two int identifiers and a redDot count, with a shorter constructor that sets
 * redDot to zero.
 */
package com.calvonia.classroom.model;

public class ActionModel {
    private int drawableId;
    private int actionNameId;
    private int redDot;

    /**
     * Delegates to the three-argument constructor, so ActionModel(a, b) holds the same values as
     * ActionModel(a, b, 0).
     */
    public ActionModel(int drawableId, int actionNameId) {
        this(drawableId, actionNameId, 0);
    }

    public ActionModel(int drawableId, int actionNameId, int redDot) {
        this.drawableId = drawableId;
        this.actionNameId = actionNameId;
        this.redDot = redDot;
    }

    public int getDrawableId() {
        return drawableId;
    }

    public void setDrawableId(int drawableId) {
        this.drawableId = drawableId;
    }

    public int getActionNameId() {
        return actionNameId;
    }

    public void setActionNameId(int actionNameId) {
        this.actionNameId = actionNameId;
    }

    public int getRedDot() {
        return redDot;
    }

    public void setRedDot(int redDot) {
        this.redDot = redDot;
    }
}
