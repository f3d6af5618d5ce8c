package com.calvonia.util

/**
 * Null values are skipped; duplicates are still added.
 */
fun <E> ArrayList<E>.addIfNotNull(obj: E?) {
    if (obj != null) {
        add(obj)
    }
}

/** addIfNotNull in the plain-call form addIfNotNull(list, obj). */
@JvmName("addIfNotNullTo")
fun <E> addIfNotNull(list: ArrayList<E>, obj: E?) = list.addIfNotNull(obj)
