/*
 * A named category with its list of sub-categories, both public.
 */
package com.calvonia.main.model;

import java.util.List;

public class ParentCategoryModel {
    public String name;
    public List<CategoryModel> sub_categories;
}
