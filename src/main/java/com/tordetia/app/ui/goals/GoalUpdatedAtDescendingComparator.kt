package com.tordetia.app.ui.goals

import com.tordetia.app.data.db.Goal

private class GoalUpdatedAtDescendingComparator : Comparator<Goal> {
    /**
     * Swapped arguments sort descending, so the most recently updated goal comes first.
     */
    override fun compare(a: Goal, b: Goal): Int = compareValues(b.updatedAt, a.updatedAt)
}
