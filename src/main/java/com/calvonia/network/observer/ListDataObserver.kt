/*
 * Base observer holding the last loaded value and a callback, which ListDataAdapterObserver
 * re-delivers on adapter changes.
 */
package com.calvonia.network.observer

import com.chad.library.adapter.base.BaseViewHolder
import com.calvonia.classroom.helper.Callback

abstract class ListDataObserver<T, K : BaseViewHolder> protected constructor() : ToastDialogObserver<T>(null) {
  internal var lastValue: T? = null
  internal var callback: Callback<T>? = null
}
