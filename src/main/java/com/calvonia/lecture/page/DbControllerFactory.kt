/*
 * Supplies a new TakeDiscussDBController on every invoke, so callers can take it as a plain
 * factory function.
 */
package com.calvonia.lecture.page

import com.calvonia.lecture.model.TakeDiscussDBController

/** Creates a new [TakeDiscussDBController]. */
internal object DbControllerFactory : () -> TakeDiscussDBController {
    override fun invoke(): TakeDiscussDBController = TakeDiscussDBController()
}
