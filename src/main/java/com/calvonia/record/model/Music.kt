/*
 * Holds a track's title, URLs, duration and a loading flag; the empty constructor leaves every
 * text field null.
 */
package com.calvonia.record.model

import kotlin.jvm.JvmOverloads

class Music @JvmOverloads constructor(name: String?, url: String? = null, imgUrl: String? = null) {

    var title: String? = name

    var url: String? = url

    var imgUrl: String? = imgUrl

    var duration: String? = null

    var isLoading: Boolean = false

    constructor() : this(null)
}
