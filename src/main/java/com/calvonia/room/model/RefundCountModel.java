/*
 * Holds a single public total count, read and written directly.
 */
package com.calvonia.room.model;

public class RefundCountModel {
    public int total_count;
}
