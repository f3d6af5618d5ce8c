/*
 * Declares a generic callback with one method that receives a single result.
 */
package com.calvonia.classroom.helper

/**
 * 只有一个方法的回调
 */

interface Callback<T> {
    fun onResult(result: T)
}
