// Stand-in for Matisse (com.zhihu.matisse): the obfuscated filter class a, written from the app's callers.
package com.zhihu.matisse.filter;

/**
 * One of the three filters the app adds to every pick, called by its obfuscated name; it only
 * carries the limits (see {@link Filter}).
 */
public class a extends Filter {
    public a(int minWidth, int minHeight, int maxSize) {
        super(minWidth, minHeight, maxSize);
    }
}
