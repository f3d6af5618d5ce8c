package com.calvonia.util

/**
 * Null values are skipped; duplicates are still added.
 */
fun <E> ArrayList<E>.addIfNotNull(element: E?) {
    if (element != null) {
        add(element)
    }
}

/** addIfNotNull in the plain-call form addIfNotNull(list, element). */
@JvmName("addIfNotNullTo")
fun <E> addIfNotNull(list: ArrayList<E>, element: E?) = list.addIfNotNull(element)
