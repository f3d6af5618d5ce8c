/*
 * Holds one public list of categories, null until assigned.
 */
package com.calvonia.main.model;

import java.util.List;

public class FirstCategoryModel {
    public List<CategoryModel> category;
}
