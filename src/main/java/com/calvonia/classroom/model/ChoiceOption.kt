package com.calvonia.classroom.model

import android.support.annotation.Keep

/**
 * One option's text, its count and whether it is chosen, defaulting to 0 and false.
 */
@Keep
data class ChoiceOption(
        var count: Int = 0,
        var is_choice: Boolean = false,
        var text: String?
)
