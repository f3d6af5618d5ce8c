/*
 * Public icon, link, name and tag strings for one quick entry.
 */
package com.calvonia.main.model;

public class QuickEntryModel {
    public String icon;
    public String link;
    public String name;
    public String tag;

}
