/*
 * Room entity holding one ordered slice of a document's text, with a title, part index, page and
 * optional summary, key terms and facts stored as plain strings.
 */
package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * The documentId index serves the foreign key, and deleting the parent MemoryDocument removes its
 * chunks.
 */
@Entity(
    tableName = "memory_chunks",
    indices = [Index("documentId")],
    foreignKeys = [
        ForeignKey(
            entity = MemoryDocument::class,
            parentColumns = ["id"],
            childColumns = ["documentId"],
            onDelete = ForeignKey.CASCADE
        )
    ]
)
@Immutable
data class MemoryChunk(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val documentId: String,
    val title: String,
    val text: String,
    val orderIndex: Int,
    @ColumnInfo(defaultValue = "0") val partIndex: Int = 0,
    @ColumnInfo(defaultValue = "0") val page: Int = 0,
    val summary: String = "",
    val keyTerms: String = "",
    val facts: String = ""
)
