package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Represents a named section within a notebook. Pages belong to a section.
 *
 * [notebookId] has ON DELETE CASCADE so sections are cleaned up with their notebook.
 */
@Entity(
    tableName = "sections",
    foreignKeys = [
        ForeignKey(
            entity = Notebook::class,
            parentColumns = ["id"],
            childColumns = ["notebookId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [Index("notebookId")],
)
/**
 * A non-null deletedAt hides every page in this section from the notebook-colour join. The
 * updatedAt column default of 0 fills only rows written without this entity; new instances take
 * the current time.
 */
@Immutable
data class Section(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val notebookId: String,
    val name: String,
    val position: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(defaultValue = "0")
    val updatedAt: Long = System.currentTimeMillis(),
    val deletedAt: Long? = null,
)
