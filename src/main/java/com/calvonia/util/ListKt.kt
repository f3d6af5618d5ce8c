package com.calvonia.util

/**
 * Null values are skipped; duplicates are still added.
 */
fun <E> ArrayList<E>.addIfNotNull(obj: E?) {
    if (obj != null) {
        add(obj)
    }
}
