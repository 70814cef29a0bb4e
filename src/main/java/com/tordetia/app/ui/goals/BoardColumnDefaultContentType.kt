package com.tordetia.app.ui.goals

import com.tordetia.app.data.db.Goal

/**
 * Returning null puts every goal under one shared content type.
 */
private object BoardColumnDefaultContentType : (Goal) -> Any? {
    override fun invoke(goal: Goal): Any? = null
}
