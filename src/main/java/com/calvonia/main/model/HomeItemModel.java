/*
 * Public fields for one home module: identity, style, priority, time range and target sex, plus
 * its content items, an optional operation entry and its categories.
 */
package com.calvonia.main.model;

import java.util.ArrayList;

public class HomeItemModel {

    public String desc;
    public long end_time;
    public long create_time;
    public int id;
    public int invite_id;
    public String official;
    public String module_style;
    public int priority;
    public AppOperationModel operationProxy;
    public String target_sex;
    public String name;
    public String title_cover_url;
    public ArrayList<FindSubjectModel> contents;
    public ArrayList<CategoryModel> categoryProxy;
}
