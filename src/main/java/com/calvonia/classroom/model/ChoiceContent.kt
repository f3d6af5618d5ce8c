package com.calvonia.classroom.model

import android.support.annotation.Keep

/**
 * Question text and its options keyed by string, both nullable, kept from code shrinking.
 */
@Keep
data class ChoiceContent(
        var options: HashMap<String, ChoiceOption>?,
        var question: String?
)
