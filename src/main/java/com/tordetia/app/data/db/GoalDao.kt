package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GoalDao {
    /**
     * Unfinished goals (isDone 0) come first, and the newest come first within each group.
     */
    @Query("SELECT * FROM goals ORDER BY isDone ASC, createdAt DESC")
    fun observeAll(): Flow<List<Goal>>

    /**
     * This filters on isDone rather than status, so DOING goals count as active.
     */
    @Query("SELECT * FROM goals WHERE isDone = 0 ORDER BY createdAt DESC")
    suspend fun getActive(): List<Goal>

    @Query("SELECT * FROM goals WHERE id = :id")
    suspend fun getById(id: String): Goal?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(goal: Goal)

    /** Writes all three columns at once. [status] and [isDone] are redundant by
     *  design (see [Goal.isDone]); keeping them in one statement stops them
     *  drifting apart. */
    @Query("UPDATE goals SET status = :status, isDone = :done, updatedAt = :ts WHERE id = :id")
    suspend fun setStatus(id: String, status: String, done: Boolean, ts: Long)

    /**
     * status and isDone are left as they are.
     */
    @Query("UPDATE goals SET title = :title, updatedAt = :ts WHERE id = :id")
    suspend fun rename(id: String, title: String, ts: Long)

    @Query("DELETE FROM goals WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Only isDone is checked here, not the status column.
     */
    @Query("DELETE FROM goals WHERE isDone = 1")
    suspend fun deleteDone()

    /** How many goals are not yet done. */
    @Query("SELECT COUNT(*) FROM goals WHERE isDone = 0")
    fun observeActiveCount(): Flow<Int>
}
