/*
 * Runs TrashViewModel on a NoteRepository over a real AppDatabase in a temporary folder. The test
 * trashes a page, a section and a notebook, then checks that the model lists them, that restoring
 * a page returns it to its section, that purging a section deletes its pages, and that emptying
 * the trash removes the rest while the kept notebook stays.
 */
package com.tordetia.app.ui.trash

import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.NoteRepository
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TrashViewModelTest {
    private val dir: File = Files.createTempDirectory("trash").toFile()
    /**
     * Each test instance has its own database file, closed and deleted in tearDown.
     */
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val repo = NoteRepository(db)

    @AfterTest
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun trashRestoresPurgesAndEmpties() = runBlocking {
        val nb = repo.createNotebook("Keep")
        val sec = repo.createSection(nb, "Kept")
        val gone = repo.createSection(nb, "Gone")
        val page = repo.createPage(sec, "Back")
        val lost = repo.createPage(gone, "Lost")
        val old = repo.createNotebook("Old")
        // Three items go to the trash. "Lost" goes only with its section, and the listing holds
        // just one page, "Back", so a page of a trashed section isn't listed on its own.
        repo.deletePage(page)
        repo.deleteSection(gone)
        repo.deleteNotebook(old)

        val vm = TrashViewModel(repo)
        // Waits for an emission holding all three items, as earlier emissions may hold fewer.
        val all = withTimeout(5_000) { vm.contents.first { it.notebooks.size + it.sections.size + it.pages.size == 3 } }
        assertEquals(listOf("Old", "Gone", "Back"), listOf(all.notebooks.single().name, all.sections.single().name, all.pages.single().title))

        // Each action returns a Job; join waits for it before the database is checked.
        vm.restorePage(page).join()
        assertEquals(listOf(page), repo.observePages(sec).first().map { it.id })
        vm.purgeSection(gone).join()
        // Purging the section also deletes its page "Lost" from the database.
        assertNull(db.pageDao().getById(lost))
        vm.emptyTrash().join()
        assertTrue(withTimeout(5_000) { vm.contents.first { it.isEmpty } }.isEmpty)
        assertNull(db.notebookDao().getById(old))
        assertEquals(listOf("Keep"), repo.observeNotebooks().first().map { it.name })
    }
}
