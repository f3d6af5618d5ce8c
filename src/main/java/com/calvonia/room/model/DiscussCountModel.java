/*
 * Holds one public unread count that callers read and write directly, with no accessors.
 */
package com.calvonia.room.model;

public class DiscussCountModel {
    public int unread_count;
}
