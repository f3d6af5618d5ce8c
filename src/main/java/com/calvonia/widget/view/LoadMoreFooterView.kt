package com.calvonia.widget.view

/**
 * Load-more row of the learning lists: the text-only row of com.widget.LoadMoreFooterView
 * ("loading", "tap to retry", "no more").
 */
class LoadMoreFooterView : com.widget.LoadMoreFooterView()
