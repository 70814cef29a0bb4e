package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PageDao {
    /**
     * Ties on position fall back to createdAt and then id, so the order stays stable when
     * positions repeat.
     */
    @Query("SELECT * FROM pages WHERE sectionId = :sectionId AND deletedAt IS NULL ORDER BY position, createdAt, id")
    fun observeForSection(sectionId: String): Flow<List<Page>>

    @Query("SELECT * FROM pages WHERE sectionId = :sectionId AND deletedAt IS NULL ORDER BY position, createdAt, id")
    suspend fun getForSection(sectionId: String): List<Page>

    /**
     * Tombstoned rows count too, so a new position never reuses a trashed page's slot. Null when
     * the section has no rows at all.
     */
    @Query("SELECT MAX(position) FROM pages WHERE sectionId = :sectionId")
    suspend fun maxPosition(sectionId: String): Int?

    @Query("UPDATE pages SET position = :position WHERE id = :id")
    suspend fun setPosition(id: String, position: Int)

    /**
     * Lists only pages trashed on their own: a page whose section or notebook is also tombstoned
     * is left out. Newest deletion comes first.
     */
    @Query(
        "SELECT p.* FROM pages p " +
            "JOIN sections s ON p.sectionId = s.id " +
            "JOIN notebooks n ON s.notebookId = n.id " +
            "WHERE p.deletedAt IS NOT NULL AND s.deletedAt IS NULL AND n.deletedAt IS NULL " +
            "ORDER BY p.deletedAt DESC",
    )
    fun observeTrashed(): Flow<List<Page>>

    /**
     * Tombstoned rows are returned too. Emits null when no row has this id.
     */
    @Query("SELECT * FROM pages WHERE id = :id")
    fun observeById(id: String): Flow<Page?>

    /** All pages with no tombstone. */
    @Query("SELECT * FROM pages WHERE deletedAt IS NULL")
    fun observeLive(): Flow<List<Page>>

    /**
     * One-shot snapshot of what observeLive emits.
     */
    @Query("SELECT * FROM pages WHERE deletedAt IS NULL")
    suspend fun getAllLive(): List<Page>

    @Query("SELECT * FROM pages WHERE id = :id")
    suspend fun getById(id: String): Page?

    @Query("SELECT * FROM pages WHERE title = :title COLLATE NOCASE AND deletedAt IS NULL LIMIT 1")
    suspend fun findByTitle(title: String): Page?

    @Query("SELECT COUNT(*) FROM pages WHERE title = :title COLLATE NOCASE AND deletedAt IS NULL AND id != :excludeId")
    suspend fun countLiveByTitle(title: String, excludeId: String = ""): Int

    /** All distinct non-empty tag strings across every live page. */
    @Query("SELECT DISTINCT tags FROM pages WHERE deletedAt IS NULL AND tags != ''")
    fun observeTagStrings(): Flow<List<String>>

    /**
     * This and the other single-column setters below leave updatedAt unchanged, unlike setTitle.
     */
    @Query("UPDATE pages SET isPinned = :pinned WHERE id = :id")
    suspend fun setPinned(id: String, pinned: Boolean)

    @Query("UPDATE pages SET tags = :tags WHERE id = :id")
    suspend fun setTags(id: String, tags: String)

    /** Updates the title and updatedAt only. */
    @Query("UPDATE pages SET title = :title, updatedAt = :ts WHERE id = :id")
    suspend fun setTitle(id: String, title: String, ts: Long)

    /** Updates only the writingMode column. */
    @Query("UPDATE pages SET writingMode = :mode WHERE id = :id")
    suspend fun setWritingMode(id: String, mode: String)

    @Query("UPDATE pages SET enhanceMode = :style WHERE id = :id")
    suspend fun setEnhanceMode(id: String, style: String)

    @Query("UPDATE pages SET aiApplyMode = :mode WHERE id = :id")
    suspend fun setAiApplyMode(id: String, mode: String)

    /**
     * Only live pages that link to pageId are listed. The target page itself may be tombstoned.
     */
    @Query(
        "SELECT p.* FROM pages p INNER JOIN page_links l ON p.id = l.sourcePageId " +
            "WHERE l.targetPageId = :pageId AND p.deletedAt IS NULL ORDER BY p.title COLLATE NOCASE",
    )
    fun observeBacklinks(pageId: String): Flow<List<Page>>

    /**
     * REPLACE overwrites an existing row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(page: Page)

    /**
     * Matched by primary key. Nothing changes if no row has that id.
     */
    @Update
    suspend fun update(page: Page)

    /** Updates only title, body, bodyContent and updatedAt. */
    @Query("UPDATE pages SET title = :title, body = :body, bodyContent = :bodyContent, updatedAt = :ts WHERE id = :id")
    suspend fun updateContent(id: String, title: String, body: String, bodyContent: String, ts: Long)

    /** Soft-delete: sets [deletedAt] and updatedAt to [ts] without removing the row. */
    @Query("UPDATE pages SET deletedAt = :ts, updatedAt = :ts WHERE id = :id")
    suspend fun softDelete(id: String, ts: Long)

    /** Restores a previously soft-deleted page (clears the tombstone). */
    @Query("UPDATE pages SET deletedAt = NULL, updatedAt = :ts WHERE id = :id")
    suspend fun restore(id: String, ts: Long)

    // ---- Cascading soft-delete (section <-> its pages) ---------------------

    /** Tombstones every live page in a section with [ts]. */
    @Query("UPDATE pages SET deletedAt = :ts, updatedAt = :ts WHERE sectionId = :sectionId AND deletedAt IS NULL")
    suspend fun softDeleteForSection(sectionId: String, ts: Long)

    /**
     * Restores pages tombstoned as part of a section cascade: only rows whose
     * [deletedAt] equals [cascadeTs] (the section's own tombstone timestamp)
     * are cleared — pages already deleted before the cascade are left alone.
     */
    @Query("UPDATE pages SET deletedAt = NULL, updatedAt = :restoreTs WHERE sectionId = :sectionId AND deletedAt = :cascadeTs")
    suspend fun restoreForSection(
        sectionId: String,
        cascadeTs: Long,
        restoreTs: Long,
    )

    // ---- Cascading soft-delete (notebook <-> all its sections & pages) -----

    /** Tombstones every live page belonging to any section of a notebook. */
    @Query(
        "UPDATE pages SET deletedAt = :ts, updatedAt = :ts " +
            "WHERE deletedAt IS NULL AND sectionId IN (SELECT id FROM sections WHERE notebookId = :notebookId)",
    )
    /**
     * Sections are matched whether or not they are tombstoned. Pages already trashed keep their
     * earlier deletedAt, which is what lets restoreForNotebook skip them.
     */
    suspend fun softDeleteForNotebook(notebookId: String, ts: Long)

    /**
     * Restores pages tombstoned as part of a notebook cascade: only rows whose
     * [deletedAt] equals [cascadeTs] are cleared.
     */
    @Query(
        "UPDATE pages SET deletedAt = NULL, updatedAt = :restoreTs " +
            "WHERE deletedAt = :cascadeTs AND sectionId IN (SELECT id FROM sections WHERE notebookId = :notebookId)",
    )
    /**
     * cascadeTs must be exactly the ts given to softDeleteForNotebook. Any other value restores
     * nothing.
     */
    suspend fun restoreForNotebook(
        notebookId: String,
        cascadeTs: Long,
        restoreTs: Long,
    )

    /**
     * Hard delete. The CASCADE keys on page_links drop links to and from this page.
     */
    @Query("DELETE FROM pages WHERE id = :id")
    suspend fun deleteById(id: String)

    /** All live page titles, sorted case-insensitively. */
    @Query("SELECT title FROM pages WHERE deletedAt IS NULL ORDER BY title COLLATE NOCASE")
    suspend fun getAllPageTitles(): List<String>

    /**
     * Includes tombstoned rows.
     */
    @Query("SELECT * FROM pages")
    suspend fun getAll(): List<Page>

    @Query("DELETE FROM pages")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(pages: List<Page>)
}
