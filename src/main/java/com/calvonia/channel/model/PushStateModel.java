/*
 * Holds a message string, a can_push flag and an int push_time, each read and written directly
 * with no checks.
 */
package com.calvonia.channel.model;

public class PushStateModel {
    private String msg;
    private boolean can_push;
    /**
     * No unit or range is enforced here; it defaults to 0 until set.
     */
    private int push_time;

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public boolean isCan_push() {
        return can_push;
    }

    public void setCan_push(boolean can_push) {
        this.can_push = can_push;
    }

    public int getPush_time() {
        return push_time;
    }

    public void setPush_time(int push_time) {
        this.push_time = push_time;
    }
}
