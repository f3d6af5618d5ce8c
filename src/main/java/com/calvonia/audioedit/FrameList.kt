package com.calvonia.audioedit

/**
 * length only sets the initial capacity; the list starts empty.
 */
class FrameList (length: Int) {
    private val values = ArrayList<Int>(length)

    fun addAll(frames:IntArray){
        frames.forEach { values.add(it) }
    }

    fun add(frame: Int) {
        values.add(frame)
    }

    fun toArray(): IntArray {
        return values.toIntArray()
    }

    fun size(): Int {
        return values.size
    }

    /**
     * Removes [fromIndex, toIndex). Out-of-range bounds are ignored silently; toIndex may be
     * size(), which removes up to the last frame.
     */
    fun removeRange(fromIndex: Int, toIndex: Int) {
        if(fromIndex >= 0 && toIndex <= values.size){
            values.subList(fromIndex,toIndex).clear()
        }
    }

    fun clear() {
        values.clear()
    }

}
