/*
 * Mutable holder of four numbers, all zero until setInfo overwrites them together and returns the
 * same instance so the call can be chained.
 */
package com.calvonia.cache.model;

public class Downloading {
    public int speed = 0;
    public long max = 0;
    public int size = 0;
    public long progress = 0;


    public Downloading setInfo(int speed, long max, int size, long progress) {
        this.speed = speed;
        this.max = max;
        this.progress = progress;
        this.size = size;
        return this;
    }
}
