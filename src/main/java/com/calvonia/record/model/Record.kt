package com.calvonia.record.model

import me.shetj.simxutils.db.annotation.Column
import me.shetj.simxutils.db.annotation.Table

/**
 * One local recording, stored by RecordDbUtils in the "record" table and passed to the edit page
 * as JSON. A record is a draft while otherInfo is null; publishing sets it to "type&&lectureId"
 * (for example "record&&42") together with user_id and the save time. id is numbered by the
 * database, so a new record keeps 0 until it is saved.
 */
@Table(name = "record")
class Record {

    @Column(name = "id", isId = true)
    var id: Int = 0

    @Column(name = "user_id")
    var user_id: String? = null

    @Column(name = "audio_url")
    var audio_url: String = ""

    @Column(name = "audioName")
    var audioName: String? = null

    /**
     * Length in whole seconds.
     */
    @Column(name = "audioLength")
    var audioLength: Int = 0

    @Column(name = "audioContent")
    var audioContent: String? = null

    @Column(name = "otherInfo")
    var otherInfo: String? = null

    /**
     * Save (or publish) time in ms; the sent list is ordered by it.
     */
    @Column(name = "saveTime")
    var time: Long = 0

    /**
     * Whether the recording was cut in the edit page.
     */
    @Column(name = "userCut")
    @get:JvmName("isUserCut")
    var userCut: Boolean = false

    /**
     * Whether background music played while recording.
     */
    @Column(name = "userBackgroundMusic")
    @get:JvmName("isUserBackgroundMusic")
    var userBackgroundMusic: Boolean = false
}
