/*
 * Reports network results to a voice player callback: a subscription resets playback, a failure
 * stops it, and each result or adapter data change reports whether the latest result matches via
 * matchesItem.
 */
package com.calvonia.network.observer

import android.content.Context
import android.support.v7.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.classroom.helper.VoicePlayerCallback
import com.calvonia.network.exception.ApiException
import io.reactivex.disposables.Disposable

abstract class AdapterAwareObserver<T>(
    context: Context, adapter: RecyclerView.Adapter<*>?,
    private val helper: VoicePlayerCallback?
) : ToastDialogObserver<T>(context, true) {

  init {
    // Re-evaluates the last result whenever the adapter's data changes
    adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
      override fun onChanged() {
        super.onChanged()
        // Uses the stored lastValue, so a change before any result passes null to matchesItem.
        helper?.onPlayStateChanged(matchesItem(lastValue))
      }
    })
  }

  override fun addDisposable(d: Disposable) {
    super.addDisposable(d)
    helper?.onPlayReset()
  }

  private var lastValue: T? = null

  override fun onResult(t: T?) {
    helper?.onPlayStateChanged(matchesItem(t))
    // Saved after reporting, so later adapter changes can re-check this same result.
    lastValue = t
  }

  override fun onFailure(e: ApiException?) {
    helper?.onPlayStop()
  }

  abstract fun matchesItem(item: T?): Boolean
}
