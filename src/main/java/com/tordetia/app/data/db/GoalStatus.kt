package com.tordetia.app.data.db

/**
 * The progress states a goal can be in.
 *
 * [GoalDao.setStatus] writes both [Goal.status] and the legacy `isDone` flag together.
 */
object GoalStatus {
    const val TODO = "TODO"
    const val DOING = "DOING"
    const val DONE = "DONE"

    val ALL = listOf(TODO, DOING, DONE)
}
