package com.util.storage;

/**
 * One subdirectory of the storage root (see DirTypes), named by getName. getMinSize is the free
 * space, in bytes, the volume must have before files of this type are written.
 */
public class DirType {

    private static final long DEFAULT_MIN_SIZE = 10L * 1024L * 1024L;

    private final String name;
    private final long minSize;

    public DirType(String name) {
        this.name = name;
        this.minSize = DEFAULT_MIN_SIZE;
    }

    public String getName() {
        return name;
    }

    public long getMinSize() {
        return minSize;
    }
}
