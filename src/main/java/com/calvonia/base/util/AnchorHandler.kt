package com.calvonia.base.util

import android.app.Activity

/**
 * Hands an action from one screen to the screen that handles it, even before that screen exists:
 * a screen registers a handler under a key, and EventTracker.postAction posts (action, params)
 * under that key. A posted action waits until a handler takes it, that is until a handler for its
 * key returns true; a handler returning false lets it wait for the next registration. Used for
 * browser links: the splash screen posts "browser" with the url, the main screen opens it.
 */
object AnchorHandler {

    private val handlers = HashMap<String, (String, Map<String, String>) -> Boolean>()
    private val pending = HashMap<String, MutableList<Pair<String, Map<String, String>>>>()

    /**
     * Replaces the key's handler and gives it the actions waiting under the key.
     */
    @JvmStatic
    fun register(key: String, handler: (action: String, params: Map<String, String>) -> Boolean) {
        handlers[key] = handler
        val waiting = pending.remove(key) ?: return
        waiting.filterNot { handler(it.first, it.second) }.takeIf { it.isNotEmpty() }
            ?.let { pending.getOrPut(key) { mutableListOf() }.addAll(it) }
    }

    /**
     * Drops the key's handler if it is still this one, so a closed screen takes no more actions.
     */
    @JvmStatic
    fun unregister(key: String, handler: ((String, Map<String, String>) -> Boolean)?) {
        handlers.remove(key, handler)
    }

    @JvmStatic
    fun post(key: String, action: String, params: Map<String, String>) {
        val handler = handlers[key]
        if (handler == null || !handler(action, params)) {
            pending.getOrPut(key) { mutableListOf() }.add(action to params)
        }
    }

    /**
     * Opens the url as an in-app link, or an http(s) one by its path (see PageRouter.checkAndOpen);
     * the callback tells whether it could be opened.
     */
    @JvmStatic
    fun open(activity: Activity, url: String, callback: (Boolean) -> Unit) {
        PageRouter.checkAndOpen(activity, url, callback)
    }
}
