/*
 * Adds no members to the base stats model and only gives it a type in this package.
 */
package com.calvonia.room.model;

import com.calvonia.base.model.BaseStatsInfoModel;

public class LiveroomStatsInfoModel extends BaseStatsInfoModel {

}
