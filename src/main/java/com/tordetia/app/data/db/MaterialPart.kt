/*
 * Room entity for one section of a stored document, kept in material_parts with its order, level,
 * title, page range and character count, and linked to a MemoryDocument by documentId.
 */
package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Deleting the parent MemoryDocument deletes its parts through the cascade.
 */
@Entity(
    tableName = "material_parts",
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
data class MaterialPart(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val documentId: String,
    val orderIndex: Int,
    val level: Int,
    val title: String,
    val pageStart: Int,
    val pageEnd: Int,
    val chars: Int
)
