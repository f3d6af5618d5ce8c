/*
 * Groups a starting list, a recommended subject list and banners as public fields.
 */
package com.calvonia.main.model;

import java.util.List;

public class SecondCategoryModel {

    public SecondStartingModel starting;
    public SecondSubjectModel recommend;
    public List<BannerModel>banner;
}
