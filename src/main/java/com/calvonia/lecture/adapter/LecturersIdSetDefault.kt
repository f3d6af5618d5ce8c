/*
 * Supplies a new, empty HashSet of Int on each invocation.
 */
package com.calvonia.lecture.adapter

internal object LecturersIdSetDefault : () -> HashSet<Int>  {
    override fun invoke(): HashSet<Int> {
        return HashSet()
    }
}
