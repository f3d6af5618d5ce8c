/*
 * Wraps a single IMMessage behind a getter and setter; nothing else is stored.
 */
package com.calvonia.classroom.model;

public class SendMessageModel {

    private IMMessage message;

    public IMMessage getMessage() {
        return message;
    }

    public void setMessage(IMMessage message) {
        this.message = message;
    }

}
