/*
 * Room entity for a notebook row, keyed by a random UUID string by default; a non-null deletedAt
 * marks it trashed rather than removed.
 */
package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Only updatedAt carries a SQL column default, 0, in the table schema.
 */
@Entity(tableName = "notebooks")
@Immutable
data class Notebook(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val name: String,
    val colorIndex: Int = 0,
    val position: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "0") val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null
)
