/*
 * Audio file attachment that adds a duration length to the inherited path and name.
 */
package com.calvonia.classroom.helper;

public class AudioAttachment extends FileAttachment {
    private long length;

    public void setLength(long length) {
        this.length = length;
    }
}
