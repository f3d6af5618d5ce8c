package com.calvonia.record.activity

import com.calvonia.audioedit.SoundFile

import io.reactivex.functions.Function
import io.reactivex.k

/**
 * Stateless shared instance; maps each SoundFile to its observeProgress stream.
 */
internal class SoundDurationFunction<T, R> : Function<SoundFile, k<Double>> {

  companion object {
    val instance = SoundDurationFunction<SoundFile, k<Double>>()
  }

  override fun apply(it: SoundFile): k<Double> {
    return it.observeProgress()
  }
}
