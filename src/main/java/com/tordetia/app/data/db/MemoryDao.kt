package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MemoryDao {

    // Reactive, newest first.
    @Query("SELECT * FROM memory_documents ORDER BY createdAt DESC")
    fun observeDocuments(): Flow<List<MemoryDocument>>

    // PENDING and PROCESSING rows, oldest first.
    @Query("""
        SELECT * FROM memory_documents
        WHERE status IN ('${MemoryStatus.PENDING}', '${MemoryStatus.PROCESSING}')
        ORDER BY createdAt
    """)
    suspend fun queued(): List<MemoryDocument>

    // EXTRACTED rows, oldest first: extraction finished, digest not yet.
    @Query("SELECT * FROM memory_documents WHERE status = '${MemoryStatus.EXTRACTED}' ORDER BY createdAt")
    suspend fun extractedDocuments(): List<MemoryDocument>

    // All chunks of one document, in reading order.
    @Query("SELECT * FROM memory_chunks WHERE documentId = :documentId ORDER BY orderIndex")
    suspend fun chunksFor(documentId: String): List<MemoryChunk>

    // Every stored chunk, whatever its document's status.
    @Query("SELECT * FROM memory_chunks")
    suspend fun allChunks(): List<MemoryChunk>

    // Chunks whose raw text contains [needle].
    @Query("SELECT * FROM memory_chunks WHERE text LIKE '%' || :needle || '%'")
    suspend fun chunksMatching(needle: String): List<MemoryChunk>

    // Chunks of one document that have no summary yet.
    @Query("SELECT COUNT(*) FROM memory_chunks WHERE documentId = :documentId AND summary = ''")
    suspend fun undigestedCount(documentId: String): Int

    // ---- Queue (PENDING/PROCESSING -> ...) ----------------------------------

    // Moves a row from PENDING to [status], clearing its error. Returns the number of rows
    // changed, so 0 means the row was no longer PENDING.
    @Query("UPDATE memory_documents SET status = :status, error = '', updatedAt = :ts WHERE id = :id AND status = '${MemoryStatus.PENDING}'")
    suspend fun claim(id: String, status: String, ts: Long): Int

    // Puts every PROCESSING row back to PENDING and clears its error; updatedAt is kept as is.
    @Query("UPDATE memory_documents SET status = '${MemoryStatus.PENDING}', error = '', updatedAt = updatedAt WHERE status = '${MemoryStatus.PROCESSING}'")
    suspend fun resetStaleProcessing()

    // Extraction is done and the chunks are stored, but the digest pass hasn't run.
    // chunkCount is left alone here; finishDigest() writes it.
    @Query("UPDATE memory_documents SET status = '${MemoryStatus.EXTRACTED}', error = '', updatedAt = :ts WHERE id = :id")
    suspend fun markExtracted(id: String, ts: Long)

    // Sets READY together with the final chunk count and clears the error.
    @Query("UPDATE memory_documents SET status = '${MemoryStatus.READY}', chunkCount = :count, error = '', updatedAt = :ts WHERE id = :id")
    suspend fun markReady(id: String, count: Int, ts: Long)

    /**
     * Applies whatever the current status, unlike claim(); the message goes to the error column.
     */
    @Query("UPDATE memory_documents SET status = '${MemoryStatus.FAILED}', error = :error, updatedAt = :ts WHERE id = :id")
    suspend fun markFailed(id: String, error: String, ts: Long)

    // ---- Digest (EXTRACTED -> READY) -----------------------------------------

    // Writes one chunk's digest; re-running overwrites it. Only summary, keyTerms and facts
    // are touched.
    @Query("UPDATE memory_chunks SET summary = :summary, keyTerms = :keyTerms, facts = :facts WHERE id = :id")
    suspend fun storeDigest(id: String, summary: String, keyTerms: String, facts: String)

    /**
     * REPLACE overwrites the whole row, so status, error, createdAt and every other column come
     * from [document].
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertDocument(document: MemoryDocument)

    /**
     * A chunk with an existing id is replaced whole, including any summary, keyTerms and facts
     * already stored.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChunks(chunks: List<MemoryChunk>)

    @Query("DELETE FROM memory_chunks WHERE documentId = :documentId")
    suspend fun deleteChunks(documentId: String)

    // ---- Atomic phase writes ----------------------------------------------------

    // Replaces the document's chunks with [chunks] and marks it EXTRACTED, in one transaction.
    @Transaction
    suspend fun storeExtracted(documentId: String, chunks: List<MemoryChunk>) {
        // Deleting first removes chunks from an earlier extraction that the new list lacks;
        // REPLACE alone would keep them.
        deleteChunks(documentId)
        // An empty list still ends EXTRACTED with no chunks, and finishDigest() then records a
        // count of 0.
        if (chunks.isNotEmpty()) insertChunks(chunks)
        markExtracted(documentId, System.currentTimeMillis())
    }

    // Marks the document READY with the number of chunks stored for it.
    @Transaction
    suspend fun finishDigest(documentId: String) {
        // The count is read in the same transaction as the write, so chunkCount matches the chunk
        // rows present, digested or not.
        markReady(documentId, chunksFor(documentId).size, System.currentTimeMillis())
    }

    /**
     * Only memory_documents is touched here; deleteChunks() is the query that removes chunk rows.
     */
    @Query("DELETE FROM memory_documents WHERE id = :id")
    suspend fun deleteDocument(id: String)

    /**
     * Counts only READY, so queued, EXTRACTED and FAILED documents are excluded.
     */
    @Query("SELECT COUNT(*) FROM memory_documents WHERE status = '${MemoryStatus.READY}'")
    suspend fun readyDocumentCount(): Int
}
