/*
 * Keeps a page's outgoing rows in page_links in step with its links and reads the whole table. It
 * also lists live pages together with their notebook's colour and name.
 */
package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface PageLinkDao {
    @Query("DELETE FROM page_links WHERE sourcePageId = :sourcePageId")
    suspend fun deleteForSource(sourcePageId: String)

    /**
     * IGNORE drops a pair that is already present, so duplicates in links leave one row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertAll(links: List<PageLink>)

    /**
     * The delete and insert run in one transaction, so a failed insert also undoes the delete.
     */
    @Transaction
    suspend fun replaceForSource(
        sourcePageId: String,
        links: List<PageLink>,
    ) {
        deleteForSource(sourcePageId)
        // An empty list leaves the source with no outgoing links.
        if (links.isNotEmpty()) {
            insertAll(links)
        }
    }

    @Query("SELECT * FROM page_links")
    suspend fun getAllLinks(): List<PageLink>

    @Query("DELETE FROM page_links")
    suspend fun deleteAll()

    /** All live pages with their notebook colour. */
    @Query(
        """
        SELECT p.id AS pageId, p.title, n.colorIndex, n.name AS notebookName, n.id AS notebookId
        FROM pages p
        JOIN sections s ON p.sectionId = s.id
        JOIN notebooks n ON s.notebookId = n.id
        WHERE p.deletedAt IS NULL AND s.deletedAt IS NULL AND n.deletedAt IS NULL
        ORDER BY p.title
        """,
    )
    /**
     * A row is returned only if its page, section and notebook are all live.
     */
    suspend fun getAllPagesWithNotebookColor(): List<PageWithNotebookColor>
}
