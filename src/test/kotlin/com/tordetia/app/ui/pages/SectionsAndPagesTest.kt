/*
 * Tests SectionsViewModel and PagesViewModel against the app's own repository. Each test makes its
 * own notebook with a random suffix. It drives create, rename, pin, trash and restore through the
 * view models and reads the results back from the repository.
 */
package com.tordetia.app.ui.pages

import com.tordetia.app.ui.UiTestKit
import com.tordetia.app.data.WritingMode
import com.tordetia.app.platform.PenAvailability
import com.tordetia.app.ui.home.SectionsViewModel
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Sections and pages lists through SectionsViewModel and PagesViewModel on the app's repositories. */
class SectionsAndPagesTest {
    private val app get() = UiTestKit.app

    /**
     * Six characters from a random UUID keep the titles unique across runs on the same store, so
     * the duplicate-title check only hits the title this test made.
     */
    private val u = UUID.randomUUID().toString().take(6)
    private val repo get() = app.repository

    @Test
    fun sectionsCreateRenameTrashAndUndo() = runBlocking {
        val nb = repo.createNotebook("Maths $u")
        // The page DAO's live flow feeds sectionStats, so page counts change as pages are added.
        val vm = SectionsViewModel(repo, nb, app.database.pageDao().observeLive())
        // join waits for the launched write before the repository is read.
        vm.create("Algebra").join()
        val sec = repo.observeSections(nb).first().single()
        repo.createPage(sec.id, "Lines $u")
        // sectionStats maps a section id to a pair whose first value is its page count; the test
        // waits for the entry to appear and expects 1 after one page.
        assertEquals(1, withTimeout(5_000) { vm.sectionStats.first { it[sec.id] != null } }[sec.id]!!.first)
        vm.rename(sec.id, "Geometry").join()
        // Deleting trashes the section, so it leaves the list; restoring brings it back under the
        // renamed title.
        vm.delete(sec.id).join()
        assertTrue(repo.observeSections(nb).first().isEmpty())
        vm.restore(sec.id).join()
        assertEquals(listOf("Geometry"), repo.observeSections(nb).first().map { it.name })
    }

    @Test
    fun pagesCreateFromTemplateTypedOrWrittenRenamePinTrashAndUndo() = runBlocking {
        val sec = repo.createSection(repo.createNotebook("Physics $u"), "Waves")
        val pen = PenAvailability(app.settings, app.applicationScope)
        val vm = PagesViewModel(repo, sec, app.settings, pen)

        // create reports the new id through a callback, and a CompletableDeferred turns that into
        // a return value with a 5 s limit.
        suspend fun create(title: String, template: String, write: Boolean): String {
            val id = CompletableDeferred<String>()
            vm.create(title, template, write) { id.complete(it) }.join()
            return withTimeout(5_000) { id.await() }
        }
        // The "Study notes" template fills the body, which begins with "Main idea:".
        val typed = create("Sound $u", "Study notes", write = true)
        assertTrue(repo.observePage(typed).first()!!.body.startsWith("Main idea:"))
        // Asking to write gives a handwritten page only once a pen is there.
        assertTrue(WritingMode.fromStorage(repo.observePage(typed).first()!!.writingMode)?.handwriting != true)
        // markStylusSeen makes the pen available asynchronously, so the flow is awaited before the
        // next create.
        pen.markStylusSeen()
        withTimeout(5_000) { pen.available.first { it } }
        val written = create("Light $u", "Blank", write = true)
        assertEquals(true, WritingMode.fromStorage(repo.observePage(written).first()!!.writingMode)?.handwriting)

        // A title already taken is refused with a message.
        vm.create("Sound $u", "Blank") {}.join()
        assertTrue(vm.createError.value!!.contains("already exists"))

        vm.rename(typed, "Sound waves $u").join()
        vm.togglePin(typed, true).join()
        assertEquals("Sound waves $u" to true, repo.observePage(typed).first()!!.let { it.title to it.isPinned })
        vm.delete(written).join()
        assertEquals(listOf(typed), repo.observePages(sec).first().map { it.id })
        vm.restore(written).join()
        delay(10)
        assertEquals(2, repo.observePages(sec).first().size)
    }
}
