/*
 * Room queries for the sections table, where trashing a row sets deletedAt instead of removing it.
 * Soft delete, restore and the notebook cascade also stamp updatedAt with the same timestamp.
 * restoreForNotebook matches that exact cascade timestamp, so sections trashed on their own before
 * the cascade stay trashed. getAll, deleteAll and insertAll ignore deletedAt.
 */
package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SectionDao {

    /**
     * Ties in position fall back to creation time, so the order stays stable.
     */
    @Query("SELECT * FROM sections WHERE notebookId = :notebookId AND deletedAt IS NULL ORDER BY position, createdAt")
    fun observeForNotebook(notebookId: String): Flow<List<Section>>

    @Query("SELECT * FROM sections WHERE id = :id")
    fun observeById(id: String): Flow<Section?>

    /**
     * Like observeById, this lookup does not filter on deletedAt, so trashed sections are still
     * returned.
     */
    @Query("SELECT * FROM sections WHERE id = :id")
    suspend fun getById(id: String): Section?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(section: Section)

    @Query("UPDATE sections SET name = :name, updatedAt = :ts WHERE id = :id")
    suspend fun rename(id: String, name: String, ts: Long)

    @Query("UPDATE sections SET deletedAt = :ts, updatedAt = :ts WHERE id = :id")
    suspend fun softDelete(id: String, ts: Long)

    @Query("UPDATE sections SET deletedAt = NULL, updatedAt = :ts WHERE id = :id")
    suspend fun restore(id: String, ts: Long)

    /** Cascade a notebook's soft-delete to its live sections. */
    @Query("UPDATE sections SET deletedAt = :ts, updatedAt = :ts WHERE notebookId = :notebookId AND deletedAt IS NULL")
    suspend fun softDeleteForNotebook(notebookId: String, ts: Long)

    /** Undo [softDeleteForNotebook]: only sections cascaded at [cascadeTs]. */
    @Query("UPDATE sections SET deletedAt = NULL, updatedAt = :restoreTs WHERE notebookId = :notebookId AND deletedAt = :cascadeTs")
    suspend fun restoreForNotebook(notebookId: String, cascadeTs: Long, restoreTs: Long)

    /**
     * Removes the row for good, unlike softDelete.
     */
    @Query("DELETE FROM sections WHERE id = :id")
    suspend fun deleteById(id: String)

    @Query("SELECT * FROM sections")
    suspend fun getAll(): List<Section>

    @Query("SELECT * FROM sections WHERE deletedAt IS NULL")
    fun observeLive(): Flow<List<Section>>

    /**
     * Leaves out sections whose notebook is itself trashed, and lists the most recent deletion
     * first.
     */
    @Query("SELECT s.* FROM sections s JOIN notebooks n ON s.notebookId = n.id WHERE s.deletedAt IS NOT NULL AND n.deletedAt IS NULL ORDER BY s.deletedAt DESC")
    fun observeTrashed(): Flow<List<Section>>

    @Query("DELETE FROM sections")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(sections: List<Section>)
}
