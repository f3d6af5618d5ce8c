/*
 * Pairs a parent category with the list of home item modules under it.
 */
package com.calvonia.main.model;

import java.util.List;

public class FeedCategoryModel {

    public ParentCategoryModel category;
    public List<HomeItemModel> modules;

}
