package com.tordetia.app.ui.goals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.tordetia.app.data.db.Goal

private class BoardColumnItemContent(
    private val items: List<Goal>,
    private val onToggle: (Goal) -> Unit,
    private val onMove: (Goal, String) -> Unit,
    private val onRename: (Goal) -> Unit,
    private val onDelete: (Goal) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val goal = items[index]
        // Keyed on both the callback and the goal so GoalCard gets the same lambda instances
        // across recompositions; a changed goal or callback builds new ones.
        val toggle = remember(onToggle, goal) { { onToggle(goal) } }
        val move = remember(onMove, goal) { { status: String -> onMove(goal, status) } }
        val rename = remember(onRename, goal) { { onRename(goal) } }
        val delete = remember(onDelete, goal) { { onDelete(goal) } }
        GoalCard(goal, toggle, move, rename, delete)
    }
}
