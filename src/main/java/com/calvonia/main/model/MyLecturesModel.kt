/*
 * Holds one page of a lecture list as a MyLecturesModel wrapping Lecture items and an optional
 * StartingData, which in turn wraps StartingLecture items. Every class is Parcelable through
 * @Parcelize, so the nested tree can be passed through a Parcel or Bundle, and @Keep stops
 * minification from removing or renaming these classes.
 */
package com.calvonia.main.model

import android.os.Parcelable
import android.support.annotation.Keep
import kotlinx.android.parcel.Parcelize

/**
 * Every constructor argument has a default, so MyLecturesModel() builds an empty instance with
 * has_more false, next_offset 0 and null lists.
 */
@Keep
@Parcelize
data class MyLecturesModel(
        var has_more: Boolean? = false,
        var lectures: MutableList<Lecture>? = null,
        var next_offset: Int? = 0,
        var starting_data: StartingData? = null
):Parcelable{

    /**
     * No argument has a default, so each of the fifteen values must be passed, even if it is null.
     */
    @Keep
    @Parcelize
    data class Lecture(
            var avatar: String?,
            var channel_id: Int?,
            var channel_type: String?,
            var cover_url: String?,
            var granted: Int?,
            var granted_time: Double?,
            var id: Int?,
            var is_ing: Int?,
            var lecture_mode: String?,
            var lecture_type: String?,
            var liveroom_id: Int?,
            var name: String?,
            var start_time: Double?,
            var status: String?,
            var type: String?
    ):Parcelable

    /**
     * Parcelize writes only primary-constructor properties, so a field added in the class body
     * would be lost in a Parcel round trip.
     */
    @Keep
    @Parcelize
    data class StartingData(
            var coming_lectures: MutableList<StartingLecture>?,
            var ing_lectures: MutableList<StartingLecture>?,
            var starting_num: Int?
    ):Parcelable{
        /**
         * Carries the same fields as Lecture except avatar, so the two types are not
         * interchangeable.
         */
        @Keep
        @Parcelize
        data class StartingLecture(
                var channel_id: Int?,
                var cover_url: String?,
                var granted: Int?,
                var granted_time: Double?,
                var id: Int?,
                var is_ing: Int?,
                var lecture_mode: String?,
                var lecture_type: String?,
                var liveroom_id: Int?,
                var name: String?,
                var start_time: Double?,
                var status: String?,
                var type: String?
        ):Parcelable
    }
}
