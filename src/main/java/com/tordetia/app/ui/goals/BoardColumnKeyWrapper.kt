package com.tordetia.app.ui.goals

import com.tordetia.app.data.db.Goal

private class BoardColumnKeyWrapper(
    private val key: (Goal) -> Any,
    private val items: List<Goal>,
) : (Int) -> Any {
    /**
     * Keys follow the goal, not its position; index must be in range.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
