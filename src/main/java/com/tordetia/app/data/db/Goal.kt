package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A personal goal.
 */
@Immutable
@Entity(tableName = "goals")
data class Goal(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String,
    val description: String = "",
    /** Epoch millis of an optional target date, or null for an open-ended goal. */
    val targetDate: Long? = null,
    /** Kept in sync with [status] by [GoalDao.setStatus]. */
    val isDone: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    /** Three-way progress state — see [GoalStatus]. The database default is TODO. */
    @ColumnInfo(defaultValue = GoalStatus.TODO) val status: String = GoalStatus.TODO,
)
