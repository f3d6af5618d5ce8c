/*
 * Extends RecordCallback with one extra callback that receives a save path.
 */
package com.calvonia.record.utils

interface PathRecordCallback: RecordCallback {

    fun onPathReady(savePath: String)
}
