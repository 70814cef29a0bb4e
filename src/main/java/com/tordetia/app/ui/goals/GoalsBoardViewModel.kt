package com.tordetia.app.ui.goals

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.db.Goal
import com.tordetia.app.data.db.GoalStatus
import com.tordetia.app.data.repo.GoalRepository
import com.tordetia.app.ui.common.viewModelFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** The goals board: one column per [GoalStatus], and the moves between them. */
class GoalsBoardViewModel(private val goals: GoalRepository) : ViewModel() {

    /**
     * Goals per status, every status present. To do and Doing keep the order goals were made in
     * (oldest first); Done shows the most recently finished first.
     */
    val columns: StateFlow<Map<String, List<Goal>>> = goals.observeGoals()
        .map { all -> columnsOf(all) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), columnsOf(emptyList()))

    fun add(title: String, status: String = GoalStatus.TODO): Job = viewModelScope.launch { goals.add(title, status = status) }

    /** Checks or unchecks [goal]; unchecking puts it back in To do. */
    fun toggle(goal: Goal): Job = viewModelScope.launch { goals.toggleDone(goal.id, !goal.isDone) }

    fun move(goal: Goal, status: String): Job = viewModelScope.launch { goals.setStatus(goal.id, status) }

    fun rename(goal: Goal, title: String): Job = viewModelScope.launch { goals.rename(goal.id, title) }

    fun delete(goal: Goal): Job = viewModelScope.launch { goals.delete(goal.id) }

    fun clearDone(): Job = viewModelScope.launch { goals.clearDone() }

    companion object {
        fun columnsOf(all: List<Goal>): Map<String, List<Goal>> {
            val byStatus = all.groupBy { it.status }
            return GoalStatus.ALL.associateWith { status ->
                val list = byStatus[status].orEmpty()
                // Ascending: the oldest createdAt comes first. Done swaps the arguments so the most
                // recently updated goal comes first.
                if (status == GoalStatus.DONE) list.sortedWith { a, b -> compareValues(b.updatedAt, a.updatedAt) }
                else list.sortedWith { a, b -> compareValues(a.createdAt, b.createdAt) }
            }
        }

        fun factory(app: TordetiaApp): ViewModelProvider.Factory = viewModelFactory { GoalsBoardViewModel(app.goals) }
    }
}
