// Stand-in for Matisse (com.zhihu.matisse): base of the pick filters, written from the app's callers.
package com.zhihu.matisse.filter;

/**
 * A limit on the picked images: minimum width and height in pixels and maximum size in bytes,
 * as the app constructs them. The system picker takes no such limit, so they are kept with the
 * pick options only.
 */
public abstract class Filter {
    protected final int minWidth;
    protected final int minHeight;
    protected final int maxSize;

    protected Filter(int minWidth, int minHeight, int maxSize) {
        this.minWidth = minWidth;
        this.minHeight = minHeight;
        this.maxSize = maxSize;
    }
}
