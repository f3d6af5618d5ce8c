package com.calvonia.main.fragment

interface ResultCallback {

    /**
     * Delivers a result: request and result codes, three ids, optional data.
     */
    fun onResult(requestCode: Int, resultCode: Int, id1: String, id2: String, id3: String, data: String?)

}
