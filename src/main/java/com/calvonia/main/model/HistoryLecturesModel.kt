/*
 * Parcelable data holder for a list of nested Lecture entries plus has_more and next_offset
 * values; @Parcelize generates the parceling code.
 */
package com.calvonia.main.model

import android.os.Parcelable
import android.support.annotation.Keep
import kotlinx.android.parcel.Parcelize

@Keep
@Parcelize
data class HistoryLecturesModel(
    var has_more: Boolean?,
    var lectures: List<Lecture>?,
    var next_offset: Int?
) : Parcelable {
    /**
     * Every field may be null, and so may each element of update_time.
     */
    @Keep
    @Parcelize
    data class Lecture(
        var cover_url: String?,
        var id: Int?,
        var lecture_mode: String?,
        var name: String?,
        var rate: Double?,
        var status: String?,
        var update_time: List<String?>?
    ) : Parcelable
}
