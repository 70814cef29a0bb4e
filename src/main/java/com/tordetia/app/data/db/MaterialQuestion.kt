/*
 * Room entity storing a question, its answer and marks for a document, tagged with the part's
 * index and title, and deleted along with its MemoryDocument.
 */
package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

@Entity(
    tableName = "material_questions",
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
data class MaterialQuestion(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val documentId: String,
    val partIndex: Int,
    val partTitle: String,
    val question: String,
    val answer: String,
    val marks: Int,
    val createdAt: Long = System.currentTimeMillis()
)
