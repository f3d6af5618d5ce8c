/*
 * Wraps a single base lecture in the public field lecture_info.
 */
package com.calvonia.main.model;

import com.calvonia.base.model.BaseLectureModel;

public class FindRouterLectureModel {

    public BaseLectureModel lecture_info;
}
