package com.tordetia.app.ui.goals

import com.tordetia.app.data.db.Goal

private class BoardColumnContentTypeWrapper(
    private val contentType: (Goal) -> Any?,
    private val items: List<Goal>,
) : (Int) -> Any? {
    /**
     * Looks up the goal at index; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
