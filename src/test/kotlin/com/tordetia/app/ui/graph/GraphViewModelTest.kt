/*
 * Builds two notebooks, each with a section and a page, plus one page sent to the trash and one
 * wiki link from Cell to Force. It then checks the state that the graph view model computes from
 * them. The checks cover the notebook hub nodes, the page nodes, the reference and structure
 * edges, and hit testing with `nodeAt`, both with and without moved positions. Finally it checks
 * that `open` emits on `openPage` only for page ids.
 */
package com.tordetia.app.ui.graph

import androidx.compose.ui.geometry.Offset
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.NoteRepository
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

class GraphViewModelTest {
    private val dir: File = Files.createTempDirectory("graph").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val repo = NoteRepository(db)

    @AfterTest
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun graphHasHubsStructureAndLinksAndATapOpensOnlyPages() = runBlocking {
        val bio = repo.createSection(repo.createNotebook("Bio", 2), "Cells")
        val phys = repo.createSection(repo.createNotebook("Physics", 1), "Forces")
        val cell = repo.createPage(bio, "Cell")
        val force = repo.createPage(phys, "Force")
        repo.createPage(phys, "Trashed")
        // The trashed page is looked up by title through the DAO, and the node assertion below
        // expects it to be left out.
        repo.deletePage(db.pageDao().findByTitle("Trashed")!!.id)
        // The `[[Force]]` text is what should produce the single reference edge from cell to
        // force.
        repo.refreshPageLinks(cell, "see [[Force]]")

        val vm = GraphViewModel(repo)
        // Waits up to 10 seconds for loading to end, so every later assertion reads finished
        // state.
        val state = withTimeout(10_000) { vm.state.first { !it.isLoading } }
        assertNull(state.error)
        assertEquals(setOf("Bio", "Physics"), state.nodes.filter { it.kind == NodeKind.NOTEBOOK }.map { it.title }.toSet())
        assertEquals(setOf(cell, force), state.nodes.filter { it.kind == NodeKind.PAGE }.map { it.pageId }.toSet())
        assertEquals(listOf(GraphEdge(cell, force, EdgeKind.REFERENCE)), state.edges.filter { it.kind == EdgeKind.REFERENCE })
        assertEquals(2, state.edges.count { it.kind == EdgeKind.STRUCTURE })

        // The node under a point is found at its drawn position, moved or not.
        val page = state.nodes.first { it.pageId == force }
        // A point 3 units to the right of the node's own position still hits it.
        assertEquals(force, nodeAt(state, emptyMap(), Offset(page.x + 3f, page.y))?.pageId)
        // Here the map places force at (-500, -500), and a point 2 units above that finds it.
        assertEquals(force, nodeAt(state, mapOf(force to Offset(-500f, -500f)), Offset(-500f, -502f))?.pageId)
        assertNull(nodeAt(state, emptyMap(), Offset(-10_000f, -10_000f)))

        // Collection starts before either `open` call, and `delay(50)` lets it subscribe so an
        // emission is not missed; the null timeout result fails the check instead of hanging.
        val opened = async { withTimeoutOrNull(2_000) { vm.openPage.first() } }
        delay(50)
        // Opening a notebook hub must emit nothing, so the first value that arrives has to be
        // `cell`.
        vm.open(GraphViewModel.hubId(state.nodes.first { it.kind == NodeKind.NOTEBOOK }.notebookId!!))
        vm.open(cell)
        assertEquals(cell, opened.await())
    }
}
