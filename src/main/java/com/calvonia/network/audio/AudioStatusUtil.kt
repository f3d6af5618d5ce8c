/*
 * Maps a courseware status string to the message shown to the user and sorts it into processing,
 * normal or failed, all by exact string match.
 */
package com.calvonia.network.audio

class AudioStatusUtil {

  companion object {

    fun getStatusMessage(audioStatus: String): String {
      when (audioStatus) {
        "normal" -> return "正常"
        "reject" -> return "内容违规，审核未通过"
        "checking" -> return "课件审核中，预计需要 1~3 个小时"
        "transcode" -> return "课件转码中，预计需要 1~3 分钟"
        "deleted" -> return "课件已被删除"
        "not_file" -> return "课件未上传"
        "transcode_fail", "transcode_fail2" -> return "转码失败，请重新上传"
        else -> return "课件失踪啦~快找联系客服处理"
      }
    }

    fun isProcessing(audioStatus: String) = audioStatus == "transcode" || audioStatus == "checking"

    fun isNormal(audioStatus: String) = audioStatus == "normal"

    /**
     * "not_file" and any unrecognized status pass none of the three checks, although
     * getStatusMessage still returns a message for them.
     */
    fun isFailed(audioStatus: String) = audioStatus == "transcode_fail"
        || audioStatus == "transcode_fail2"
        || audioStatus == "reject"
        || audioStatus == "deleted"
  }
}
