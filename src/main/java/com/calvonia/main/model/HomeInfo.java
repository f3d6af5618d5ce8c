package com.calvonia.main.model;

import java.util.List;

/**
 * The home board: the lecture categories the legacy home tab shows, one tab each.
 */
public class HomeInfo {
    private List<LectureCategory> categories;

    public List<LectureCategory> getCategories() {
        return categories;
    }

    public void setCategories(List<LectureCategory> categories) {
        this.categories = categories;
    }
}
