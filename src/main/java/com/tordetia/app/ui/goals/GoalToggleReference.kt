package com.tordetia.app.ui.goals

import com.tordetia.app.data.db.Goal

// Adapts GoalsBoardViewModel::toggle to a Unit-returning callback, discarding the Job.
private class GoalToggleReference(
    private val receiver: GoalsBoardViewModel
) : (Goal) -> Unit {
    override fun invoke(goal: Goal) {
        // Callers cannot wait for or cancel the toggle started here.
        receiver.toggle(goal)
    }
}
