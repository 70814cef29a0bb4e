/*
 * Room queries for curriculum data, all keyed by a document id: rows in memory_documents, their
 * material_parts, memory_chunks and material_questions. Chunks link to parts through partIndex,
 * which setChunkPart writes and chunksInParts filters on. readyWithoutParts finds READY documents
 * that have no part rows, and requeue sets a document back to PENDING. replaceParts swaps a
 * document's parts inside one transaction. The Flow queries emit again whenever their tables
 * change; the suspend versions read once.
 */
package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

/**
 * Curriculum work over a material: its document, parts, chunks and questions.
 */
@Dao
interface MaterialDao {
    /**
     * Same query as parts below, but as a Flow that emits again on every change to material_parts.
     */
    @Query("SELECT * FROM material_parts WHERE documentId = :documentId ORDER BY orderIndex")
    fun observeParts(documentId: String): Flow<List<MaterialPart>>

    @Query("SELECT * FROM material_parts WHERE documentId = :documentId ORDER BY orderIndex")
    suspend fun parts(documentId: String): List<MaterialPart>

    /**
     * Gives 0 both when the document has no parts and when the id is unknown.
     */
    @Query("SELECT COUNT(*) FROM material_parts WHERE documentId = :documentId")
    suspend fun partCount(documentId: String): Int

    /** The chunks backing this material, in order. */
    @Query("SELECT * FROM memory_chunks WHERE documentId = :documentId ORDER BY orderIndex")
    suspend fun chunks(documentId: String): List<MemoryChunk>

    /** Only the chunks that belong to the given parts, in order. */
    @Query(
        "SELECT * FROM memory_chunks WHERE documentId = :documentId AND partIndex IN (:partIndexes)" +
            " ORDER BY orderIndex",
    )
    /**
     * Room expands partIndexes into one bind placeholder per element.
     */
    suspend fun chunksInParts(
        documentId: String,
        partIndexes: List<Int>,
    ): List<MemoryChunk>

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertParts(parts: List<MaterialPart>)

    @Query("DELETE FROM material_parts WHERE documentId = :documentId")
    suspend fun deleteParts(documentId: String)

    /**
     * When the caller omits ts, it defaults to the time of the call; an id with no row changes
     * nothing.
     */
    @Query("UPDATE memory_documents SET displayName = :name, updatedAt = :ts WHERE id = :id")
    suspend fun rename(
        id: String,
        name: String,
        ts: Long = System.currentTimeMillis(),
    )

    @Query("UPDATE memory_documents SET kind = :kind, updatedAt = :ts WHERE id = :id")
    suspend fun setKind(
        id: String,
        kind: String,
        ts: Long = System.currentTimeMillis(),
    )

    /**
     * Unlike rename and setKind, this leaves updatedAt as it was.
     */
    @Query("UPDATE memory_documents SET pageCount = :pages WHERE id = :id")
    suspend fun setPageCount(
        id: String,
        pages: Int,
    )

    /**
     * Ready material that was never cut into parts.
     */
    @Query(
        "SELECT * FROM memory_documents WHERE status = 'READY'" +
            " AND NOT EXISTS (SELECT 1 FROM material_parts p WHERE p.documentId = memory_documents.id)",
    )
    /**
     * The NOT EXISTS subquery drops any document that has at least one part row.
     */
    suspend fun readyWithoutParts(): List<MemoryDocument>

    /**
     * Only status and updatedAt change; existing parts, chunks and questions stay in place.
     */
    @Query("UPDATE memory_documents SET status = 'PENDING', updatedAt = :ts WHERE id = :id")
    suspend fun requeue(
        id: String,
        ts: Long = System.currentTimeMillis(),
    )

    @Query("UPDATE memory_chunks SET partIndex = :partIndex WHERE id = :id")
    suspend fun setChunkPart(
        id: String,
        partIndex: Int,
    )

    @Query("SELECT * FROM memory_documents WHERE id = :id")
    suspend fun document(id: String): MemoryDocument?

    @Query("SELECT * FROM memory_documents WHERE id = :id")
    fun observeDocument(id: String): Flow<MemoryDocument?>

    /**
     * Sorted by part first, then by creation time within each part.
     */
    @Query(
        "SELECT * FROM material_questions WHERE documentId = :documentId ORDER BY partIndex, createdAt",
    )
    fun observeQuestions(documentId: String): Flow<List<MaterialQuestion>>

    /**
     * Question counts for every document, in one flow.
     */
    @Query("SELECT documentId, COUNT(*) AS count FROM material_questions GROUP BY documentId")
    fun observeQuestionCounts(): Flow<List<QuestionCount>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQuestions(questions: List<MaterialQuestion>)

    @Query("DELETE FROM material_questions WHERE id = :id")
    suspend fun deleteQuestion(id: String)

    @Query("DELETE FROM material_questions WHERE documentId = :documentId")
    suspend fun deleteQuestions(documentId: String)

    @Transaction
    suspend fun replaceParts(
        documentId: String,
        parts: List<MaterialPart>,
    ) {
        deleteParts(documentId)
        // An empty list only clears the parts, so a READY document then shows up in
        // readyWithoutParts again.
        if (parts.isNotEmpty()) insertParts(parts)
    }
}
