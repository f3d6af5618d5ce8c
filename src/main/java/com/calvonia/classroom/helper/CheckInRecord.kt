/*
 * Database row for a completed check-in in table checkInfo, whose id column is not generated and
 * is set from the check-in ID.
 */
package com.calvonia.classroom.helper

import me.shetj.simxutils.db.annotation.Column
import me.shetj.simxutils.db.annotation.Table

/**
 * desc: 签到记录，以签到 ID 作为主键
 */
@Table(name = "checkInfo")
class CheckInRecord {
    @Column(name = "id", isId = true, autoGen = false)
    private var recordId: Int = 0

    @Column(name = "lectureId")
    private var lectureId: Int? = null

    @Column(name = "checkInId")
    private var checkInId: Int? = null

    constructor()

    /**
     * recordId copies checkInId, so saving one check-in twice gives the same primary key. A null
     * checkInId throws at the !! before any field is set.
     */
    constructor(lectureId: Int?, checkInId: Int?) {
        this.recordId = checkInId!!
        this.lectureId = lectureId
        this.checkInId = checkInId
    }

}
