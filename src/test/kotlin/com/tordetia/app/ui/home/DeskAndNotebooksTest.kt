/*
 * Tests the desk and the notebook list on the shared app from `UiTestKit`. On the desk it covers
 * recents, insights and the free-plan notebook limit. On the notebook list it covers per-notebook
 * counts, rename, colour, trash and restore. The desk test wipes the repository, while the list
 * test does not, so a random six-character suffix keeps names apart from data that earlier tests
 * left behind.
 */
package com.tordetia.app.ui.home

import com.tordetia.app.ui.UiTestKit
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.db.Page
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The desk (HomeViewModel) and the notebooks list (NotebooksViewModel) on the app's own repositories. */
class DeskAndNotebooksTest {
    private val app get() = UiTestKit.app

    private val u = UUID.randomUUID().toString().take(6)
    private val repo get() = app.repository

    /**
     * Polls `check` every 20 ms and throws once 10 seconds pass.
     */
    private suspend fun waitFor(check: suspend () -> Boolean) = withTimeout(10_000) { while (!check()) delay(20) }

    @Test
    fun deskListsRecentsAndInsightsAndTheFreePlanRefusesAFourthNotebook() = runBlocking { UiTestKit.signedIn {
        // Wiping first means the notebook made next is the only one, which the limit arithmetic
        // below depends on.
        repo.wipeAll()
        val sec = repo.createSection(repo.createNotebook("Bio $u"), "Cells")
        val opened = repo.createPage(sec, "Opened $u")
        val now = System.currentTimeMillis()
        // A page edited well after it was made tops up the recents after the opened one.
        val edited = Page(sectionId = sec, title = "Edited $u", bodyContent = "two words", createdAt = now - 60_000, updatedAt = now)
        // The page is inserted through the DAO so that `createdAt` can be set 60 seconds before
        // `updatedAt`; `createPage` takes only a section and a title.
        app.database.pageDao().insert(edited)
        // Recording the open puts this page first in recents, ahead of the one that was edited.
        app.settings.recordOpen("page", opened)

        val vm = HomeViewModel(app)
        val recents = withTimeout(10_000) { vm.recents.first { it != null && it.size == 2 } }!!
        assertEquals(listOf("page:$opened", "page:${edited.id}"), recents.map { it.key })
        assertEquals("Bio $u / Cells", recents[0].context)
        assertTrue(recents[0].time.startsWith("Opened") && recents[1].time.startsWith("Edited"))
        // The word count of 2 comes from the edited page's body, "two words".
        waitFor { vm.loaded && vm.insights.pages == 2 }
        assertEquals(2, vm.insights.words)

        // One notebook exists: two more are allowed, the fourth is refused with a prompt.
        val prompt = async { app.entitlements.prompts.first() }
        val made = mutableListOf<String>()
        // `createNotebook` reports success only through its callback, so each attempt is given 300
        // ms to finish.
        repeat(3) {
            vm.createNotebook("More $it") { id -> made += id }
            delay(300)
        }
        // One existing notebook plus two accepted makes three, and the third attempt, which would
        // be the fourth notebook, is refused.
        assertEquals(2, made.size)
        assertEquals(Entitlements.Reason.NOTEBOOKS, withTimeout(5_000) { prompt.await() }.reason)
        assertEquals(3, repo.observeNotebooks().first().size)
    } }

    @Test
    fun notebooksListStatsRenameColourTrashAndUndo() = runBlocking {
        val nb = repo.createNotebook("Chem $u")
        val sec = repo.createSection(nb, "Atoms")
        val page = repo.createPage(sec, "Bonds $u")
        repo.savePage(page, "Bonds $u", "", "ionic and covalent")
        val vm = NotebooksViewModel(app)
        val stats = withTimeout(10_000) { vm.stats.first { it[nb] != null } }
        // The notebook has one section holding one page.
        assertEquals(1 to 1, stats[nb]!!.let { it.sections to it.pages })

        vm.rename(nb, "Chemistry $u").join()
        vm.setColor(nb, 4).join()
        assertEquals("Chemistry $u" to 4, repo.observeNotebook(nb).first()!!.let { it.name to it.colorIndex })
        // After delete the notebook drops out of the list, and restore brings it back under the
        // same id.
        vm.delete(nb).join()
        assertTrue(repo.observeNotebooks().first().none { it.id == nb })
        vm.restore(nb).join()
        assertTrue(repo.observeNotebooks().first().any { it.id == nb })
    }
}
