package com.calvonia.network.observer

import android.support.v7.widget.RecyclerView

class ListDataAdapterObserver<T> internal constructor(private val observer: ListDataObserver<T, *>) :
    RecyclerView.AdapterDataObserver() {

  // Re-delivers the last loaded value when the adapter's data changes
  override fun onChanged() {
    super.onChanged()
    val value = observer.lastValue
    // Nothing is replayed before the first value loads or while no callback is set.
    if (value != null) {
      observer.callback?.onResult(value)
    }
  }
}
