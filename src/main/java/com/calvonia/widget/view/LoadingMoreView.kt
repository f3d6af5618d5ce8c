package com.calvonia.widget.view

import com.widget.LoadMoreView2

/**
 * Load-more row of the card and recommendation lists: the app's standard row (spinner while
 * loading, retry text, end text).
 */
class LoadingMoreView : LoadMoreView2()
