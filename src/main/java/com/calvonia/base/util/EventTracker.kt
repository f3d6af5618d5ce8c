package com.calvonia.base.util

/**
 * Posts an action for the screen registered under the key with AnchorHandler (see there).
 */
object EventTracker {

    @JvmStatic
    fun postAction(key: String, action: String, params: HashMap<String, String>) = AnchorHandler.post(key, action, params)
}
