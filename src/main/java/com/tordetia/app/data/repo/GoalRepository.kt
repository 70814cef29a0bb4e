package com.tordetia.app.data.repo

import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.Goal
import com.tordetia.app.data.db.GoalStatus
import kotlinx.coroutines.flow.Flow

class GoalRepository(private val db: AppDatabase) {

    fun observeGoals(): Flow<List<Goal>> = db.goalDao().observeAll()
    fun observeActiveCount(): Flow<Int> = db.goalDao().observeActiveCount()

    suspend fun getActive(): List<Goal> = db.goalDao().getActive()

    /**
     * Adds a goal with trimmed title and description; a goal created with
     * status DONE is marked done right away.
     * @return the created goal's id, or "" if the title was blank.
     */
    suspend fun add(
        title: String,
        description: String = "",
        targetDate: Long? = null,
        status: String = GoalStatus.TODO,
    ): String {
        // Creating the goal with status DONE also sets done.
        val g = Goal(
            title = title.trim(),
            description = description.trim(),
            targetDate = targetDate,
            isDone = status == GoalStatus.DONE,
            status = status,
        )
        // Checked after trimming, so a whitespace-only title is rejected too; nothing is inserted
        // and the caller gets "".
        if (g.title.isEmpty()) return ""
        db.goalDao().insert(g)
        return g.id
    }

    /** Sets a goal's status; DONE also marks it done. */
    suspend fun setStatus(id: String, status: String) {
        // The done flag is derived from status here, so the two cannot disagree.
        db.goalDao().setStatus(id, status, status == GoalStatus.DONE, System.currentTimeMillis())
    }

    /** Check/uncheck a goal's completion. */
    suspend fun toggleDone(id: String, done: Boolean) {
        setStatus(id, if (done) GoalStatus.DONE else GoalStatus.TODO)
    }

    /** Rename a goal; blank titles are ignored. */
    suspend fun rename(id: String, title: String) {
        val clean = title.trim()
        if (clean.isEmpty()) return
        db.goalDao().rename(id, clean, System.currentTimeMillis())
    }

    /** Removes a goal. */
    suspend fun delete(id: String) {
        db.goalDao().deleteById(id)
    }

    /** Clears all completed goals. */
    suspend fun clearDone() {
        db.goalDao().deleteDone()
    }
}
