/*
 * Public id, image url and name, plus a parent_id typed only as Object.
 */
package com.calvonia.main.model;

public class CategoryModel {

    public int id;
    public String img_url;
    public Object parent_id;
    public String name;
}
