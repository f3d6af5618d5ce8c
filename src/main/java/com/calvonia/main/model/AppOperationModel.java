/*
 * Public fields of one operation entry, with start and end times held as long values.
 */
package com.calvonia.main.model;

public class AppOperationModel {

    public long end_time;
    public String img_url;
    public int id;
    public long start_time;
    public String name;
    public String target;
    public int show_count;
}
