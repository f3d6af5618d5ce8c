/*
 * Parcelable playback data: private room and channel ids, a position, and a list of Parcelable
 * media items, each with title, cover, URL, type and lecture id.
 */
package com.calvonia.offlineplayer

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class PlayerModel(
    private val liveroomId: Int,
    private val channelId: Int,
    val position: Int,
    val mediaModelList: ArrayList<MediaModel>
) : Parcelable {

  @Parcelize
  data class MediaModel(
      val title: String,
      val coverUrl: String,
      val mediaUrl: String,
      val mediaType: String,
      val lectureId: Int
  ) : Parcelable
}
