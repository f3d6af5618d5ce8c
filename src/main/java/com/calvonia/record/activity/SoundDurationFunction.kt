/*
 * An RxJava mapping step that turns a SoundFile into the Double stream from its observeProgress,
 * which suits flatMap; one shared instance is reused instead of building a new one each time.
 */
package com.calvonia.record.activity

import com.calvonia.audioedit.SoundFile

import io.reactivex.functions.Function
import io.reactivex.ObservableSource

internal class SoundDurationFunction<T, R> : Function<SoundFile, ObservableSource<Double>> {

  companion object {
    val instance = SoundDurationFunction<SoundFile, ObservableSource<Double>>()
  }

  override fun apply(it: SoundFile): ObservableSource<Double> {
    return it.observeProgress()
  }
}
