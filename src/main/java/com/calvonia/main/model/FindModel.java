/*
 * Aggregates five public lists (modules, banners, quick entries, guessed lectures and categories),
 * each null until assigned.
 */
package com.calvonia.main.model;

import java.util.ArrayList;

public class FindModel {
    public ArrayList<HomeItemModel> modules;

    public ArrayList<BannerModel> banner;

    public ArrayList<QuickEntryModel> quick_entries;

    public ArrayList<FindSubjectModel> guess_lectures;

    public ArrayList<CategoryModel> category;
}
