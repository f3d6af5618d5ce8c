/*
 * Summaries over a list of choice options: whether any is chosen, and their summed counts.
 */
package com.calvonia.widget.view

import com.calvonia.classroom.model.ChoiceOption

fun MutableList<ChoiceOption>.hasChoice(): Boolean = this.any { it.is_choice }

fun MutableList<ChoiceOption>.totalCount(): Int = this.sumBy { it.count }
