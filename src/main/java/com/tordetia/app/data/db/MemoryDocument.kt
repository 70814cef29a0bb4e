package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * One imported knowledge source.
 *
 * [status] is one of [MemoryStatus], stored as plain TEXT rather than a Room enum.
 */
@Entity(tableName = "memory_documents")
@Immutable
data class MemoryDocument(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val displayName: String,
    val sourceUri: String,
    val mimeType: String,
    val status: String,
    val chunkCount: Int = 0,
    val error: String = "",
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    // Kind of source; empty when unknown.
    @ColumnInfo(defaultValue = "") val kind: String = "",
    // Page count at import time (0 = unknown).
    @ColumnInfo(defaultValue = "0") val pageCount: Int = 0
)
