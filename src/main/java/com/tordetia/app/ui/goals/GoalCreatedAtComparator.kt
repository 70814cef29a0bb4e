package com.tordetia.app.ui.goals

import com.tordetia.app.data.db.Goal

private class GoalCreatedAtComparator : Comparator<Goal> {
    /**
     * Ascending: the oldest createdAt comes first, and equal timestamps compare as 0.
     */
    override fun compare(a: Goal, b: Goal): Int = compareValues(a.createdAt, b.createdAt)
}
