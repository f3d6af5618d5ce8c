/*
 * Turns a play list of video files into quality options for a picker by matching URL suffixes. The
 * first URL containing "f20.mp4" becomes the smooth option, and then the first containing
 * "f30.mp4" or "f40.mp4" becomes the high-definition one. Only when neither is found does it fall
 * back to the first entry under its own definition label. The result therefore holds zero, one or
 * two options, with smooth before high definition.
 */
package com.calvonia.classroom.helper

import com.calvonia.classroom.model.QCVideoFileModel
import com.widget.dialog.QualityOption

class PlayQualityFilter {

    fun buildQualityOptions(playList: List<QCVideoFileModel.PlayListBean>?): List<QualityOption> {
        val options = mutableListOf<QualityOption>()
        // A null list gives an empty list, never null.
        if (playList == null) {
            return options
        }
        val smooth = findSmoothDefinition(playList)
        smooth?.let { option ->
            options.add(option)
        }
        val hd = findHighDefinition(playList)
        hd?.let { option ->
            options.add(option)
        }
        // Example: a list holding only a "...f10.mp4" entry matches neither search, so the result
        // is that one entry under its own definition label; an empty list yields nothing here
        // either.
        if (smooth == null && hd == null) {
            val default = firstAvailableOption(playList)
            default?.let { option ->
                options.add(option)
            }
        }
        return options
    }

    private fun firstAvailableOption(playList: List<QCVideoFileModel.PlayListBean>): QualityOption? {
        return playList.firstOrNull()?.let { playItem ->
            QualityOption(playItem.definition, playItem.url)
        }
    }

    private fun findHighDefinition(playList: List<QCVideoFileModel.PlayListBean>): QualityOption? {
        for (item in playList) {
            // List order decides the match: if an f40 URL comes before an f30 one, the f40 URL is
            // used.
            if (item.url.contains("f30.mp4") || item.url.contains("f40.mp4")) {
                return QualityOption("高清", item.url)
            }
        }
        return null
    }

    private fun findSmoothDefinition(playList: List<QCVideoFileModel.PlayListBean>): QualityOption? {
        for (item in playList) {
            if (item.url.contains("f20.mp4")) {
                return QualityOption("流畅", item.url)
            }
        }
        return null
    }

}
