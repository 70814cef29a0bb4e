/*
 * Converts notebook, section and page rows to backup DTOs and back, field for field, and renames
 * clashing page titles inside a bundle. fromRows builds one bundle from three row lists and an
 * export time. toNotebook, toSection and toPage rebuild single database rows. dedupeTitles works
 * only on backup pages and shares no state with the other mappers.
 */
package com.tordetia.app.data.repo

import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.data.sync.BackupBundle
import com.tordetia.app.data.sync.BackupNotebook
import com.tordetia.app.data.sync.BackupPage
import com.tordetia.app.data.sync.BackupSection
import java.util.LinkedHashSet

/**
 * Pure conversions between database rows and the backup DTOs.
 */
object BundleMappers {

    /**
     * Keeps each list's order and applies no filter, so rows with deletedAt set are exported too.
     */
    fun fromRows(
        exportedAt: Long,
        notebooks: List<Notebook>,
        sections: List<Section>,
        pages: List<Page>,
    ): BackupBundle = BackupBundle(
        exportedAt = exportedAt,
        notebooks = notebooks.map {
            BackupNotebook(it.id, it.name, it.colorIndex, it.position, it.createdAt, it.updatedAt, it.deletedAt)
        },
        sections = sections.map {
            BackupSection(it.id, it.notebookId, it.name, it.position, it.createdAt, it.updatedAt, it.deletedAt)
        },
        pages = pages.map {
            // The arguments are positional, so their order must follow BackupPage's parameter
            // order.
            BackupPage(
                it.id, it.sectionId, it.title, it.body, it.bodyContent, it.tags, it.isPinned,
                it.createdAt, it.updatedAt, it.deletedAt,
                it.writingMode, it.enhanceMode, it.aiApplyMode, it.position
            )
        },
    )

    fun toNotebook(row: BackupNotebook): Notebook = Notebook(
        id = row.id, name = row.name, colorIndex = row.colorIndex, position = row.position,
        createdAt = row.createdAt, updatedAt = row.updatedAt, deletedAt = row.deletedAt
    )

    fun toSection(row: BackupSection): Section = Section(
        id = row.id, notebookId = row.notebookId, name = row.name, position = row.position,
        createdAt = row.createdAt, updatedAt = row.updatedAt, deletedAt = row.deletedAt
    )

    fun toPage(row: BackupPage): Page = Page(
        id = row.id, sectionId = row.sectionId, title = row.title, body = row.body,
        bodyContent = row.bodyContent, tags = row.tags, isPinned = row.isPinned,
        createdAt = row.createdAt, updatedAt = row.updatedAt, deletedAt = row.deletedAt,
        writingMode = row.writingMode, enhanceMode = row.enhanceMode, aiApplyMode = row.aiApplyMode,
        position = row.position
    )

    /**
     * Within-bundle de-dup: goes through the pages in list order and renames
     * titles that clash case-insensitively. First keeps its name, later ones
     * become `(2)`, `(3)`. Blank titles become "Untitled".
     */
    fun dedupeTitles(rows: List<BackupPage>): List<BackupPage> {
        val seen = LinkedHashSet<String>()   // case insensitive, keep insert order
        return rows.map { p ->
            val base = p.title.trim().ifEmpty { "Untitled" }
            var candidate = base
            var n = 2
            // The suffix counter restarts at 2 for each page, and the loop stops at the first
            // lowercase key that is not yet taken. For example, "Notes", "notes", "Notes" become
            // "Notes", "notes (2)", "Notes (3)". The third page skips "(2)" because "notes (2)" is
            // already in the set.
            while (!seen.add(candidate.lowercase())) {
                candidate = "$base ($n)"
                n++
            }
            p.copy(title = candidate)
        }
    }
}
