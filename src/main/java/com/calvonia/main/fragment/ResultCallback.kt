package com.calvonia.main.fragment

interface ResultCallback {

    /**
     * Delivers the picked object: the liveroom id the dialog was created with, the object's id, title,
     * type and cover url, and its source id as extra.
     */
    fun onResult(liveroomId: Int, id: Int, title: String, type: String, coverUrl: String, extra: String?)

}
