package com.calvonia.widget.view

import com.widget.LoadMoreView2

/**
 * Load-more row of the note lists: the app's standard row (spinner while loading, retry text,
 * end text).
 */
class NoteLoadMoreView : LoadMoreView2()
