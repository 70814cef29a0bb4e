package com.tordetia.app.ui.goals

import com.tordetia.app.data.db.Goal

// Adapts GoalsBoardViewModel::move to a Unit-returning callback, discarding the Job.
private class GoalMoveReference(
    private val receiver: GoalsBoardViewModel
) : (Goal, String) -> Unit {
    override fun invoke(goal: Goal, status: String) {
        // status is passed through unchanged; the move cannot be awaited here.
        receiver.move(goal, status)
    }
}
