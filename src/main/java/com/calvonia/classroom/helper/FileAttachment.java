/*
 * Serializable attachment holding a file path and file name, filled in by MessageFactory when it
 * builds voice messages.
 */
package com.calvonia.classroom.helper;

public class FileAttachment extends MsgAttachment {
    protected String path;
    protected String name;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setName(String name) {
        this.name = name;
    }
}
