/*
 * Records and answers whether a check-in is done, keeping a WeakHashMap in front of a database
 * named checkInfo. isCheckedIn tries the map first and then the database, copying any found row
 * into the map. saveCheckIn writes to both, and a DbException is only printed.
 */
package com.calvonia.classroom.helper

import java.util.WeakHashMap
import kotlin.jvm.JvmStatic
import me.shetj.simxutils.DbUtils
import me.shetj.simxutils.ex.DbException

/**
 * desc: 记录课堂 ID 对应的签到完成情况
 */

object CheckInCache {

    private val dbManager = DbUtils.getDbManager("checkInfo", 1)

    private val cache = WeakHashMap<Int, CheckInRecord>()

    @JvmStatic
    fun isCheckedIn(lectureId: Int, checkInId: Int) : Boolean {
        try {
            // A map hit depends on checkInId alone, so lectureId only matters on the database
            // path.
            if (cache[checkInId] != null) return true

            val record = dbManager
                        .b(CheckInRecord::class.java)
                        .a("lectureId", "=", lectureId)
                        .b("checkInId", "=", checkInId)
                        .f()
            if (record != null) {
                cache[checkInId] = record
                return true
            }
        } catch (e: DbException) {
            e.printStackTrace()
        }

        return false
    }

    @JvmStatic
    fun saveCheckIn(lectureId: Int, checkInId: Int) {
        try {
            val record = CheckInRecord(lectureId, checkInId)
            // The map is filled before the insert, so if the insert throws, isCheckedIn still
            // returns true while that entry stays in the map.
            cache[checkInId] = record
            dbManager.a(record)
        } catch (e: DbException) {
            e.printStackTrace()
        }
    }

}
