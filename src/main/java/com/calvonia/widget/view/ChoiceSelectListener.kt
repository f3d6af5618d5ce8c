/*
 * Callback for a choice at a list position being checked or unchecked; the choice may be null.
 */
package com.calvonia.widget.view

import com.calvonia.classroom.model.ChoiceOption

interface ChoiceSelectListener {

    fun onChoiceChanged(pos: Int, choice: ChoiceOption?, isChecked: Boolean)

}
