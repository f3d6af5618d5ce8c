/*
 * Two public fields: an int desc and a params string.
 */
package com.calvonia.main.model;

public class FindDiscountMeta {
    public int desc;
    public String params;
}
