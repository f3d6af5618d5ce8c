/*
 * Callback for a price request: success delivers the normal price, and failure carries no value.
 */
package com.calvonia.order.callback

interface PriceInfoCallback {

    fun onInfoRequestSuccess(normalPrice: Int)

    fun onInfoRequestFailed()
}
