package com.calvonia.classroom.model;

/**
 * The message part of a push event; only its id is read.
 */
public class MessageMsg {

    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
