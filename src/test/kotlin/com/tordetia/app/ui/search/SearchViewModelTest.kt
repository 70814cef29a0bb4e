/*
 * Tests SearchViewModel over pages, tags and imported materials on its own TordetiaApp, with a
 * home under a temporary directory. The test creates a tagged page and a markdown file, then
 * queues the file into memory and waits until it is READY. It then drives the query and the tag
 * filter and awaits the results and materialResults state flows.
 */
package com.tordetia.app.ui.search

import com.tordetia.app.TordetiaApp
import java.io.File
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class SearchViewModelTest {
    companion object {
        /**
         * Sets the home only when it is unset, before app is first read.
         */
        init {
            if (System.getProperty("tordetia.home") == null) {
                System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-home").toString())
            }
        }

        /**
         * Lazy, so the app is built after the home property is in place.
         */
        val app by lazy { TordetiaApp(autoDownloadModels = false) }
    }

    /**
     * Letters only, padded with 'q' to at least three: "3a9f1c" gives "afc" and "123456" gives
     * "qqq". This keeps each query a plain word.
     */
    private val u = UUID.randomUUID().toString().take(6).filter { it.isLetter() }.padEnd(3, 'q')

    /**
     * Waits up to 10 s for the flow's first list that passes check, by default the first non-empty
     * list.
     */
    private suspend fun <T> StateFlow<List<T>>.await(check: (List<T>) -> Boolean = { it.isNotEmpty() }) =
        withTimeout(10_000) { first(check) }

    @Test
    fun findsPagesByTextAndTagAndMaterialsByNameAndText() = runBlocking {
        val repo = app.repository
        val section = repo.createSection(repo.createNotebook("Search $u"), "S")
        val page = repo.createPage(section, "Leaves $u", bodyContent = "Chlorophyll$u absorbs red and blue light.")
        repo.setPageTags(page, listOf("botany$u"))
        val notes = File(Files.createTempDirectory("search").toFile(), "Plants $u.md").apply {
            writeText("# Photosynthesis\n${"Plants need water. ".repeat(6)}They store light with chlorophyll$u in chloroplasts.\n\n# Roots\nRoots take up water.")
        }
        // enqueue returns a document id, and the test polls every 50 ms until that document's
        // status is READY.
        val docId = app.memory.enqueue(notes.path, notes.name, "text/markdown")!!
        withTimeout(20_000) { while (app.materials.observeDocument(docId).first()?.status != "READY") delay(50) }

        val vm = SearchViewModel(repo, app.database.memoryDao())
        // A first query that matches no page still ends the searching state.
        delay(1_000)
        vm.onQueryChange("zeppelin$u")
        withTimeout(10_000) { while (vm.searching) delay(20) }
        vm.onQueryChange("chlorophyll$u")
        assertEquals(listOf(page), vm.results.await().map { it.id })
        // One hit per part, with a snippet around the match.
        val hit = vm.materialResults.await().single()
        assertEquals(docId to 0, hit.documentId to hit.partIndex)
        // The hit's where is the part's heading, then " · …", then a snippet ending at the match's
        // sentence.
        assertTrue(hit.where.startsWith("Photosynthesis · …"))
        assertTrue(hit.where.endsWith(" water. They store light with chlorophyll$u in chloroplasts."))

        // Name matches come first.
        vm.onQueryChange("plants $u")
        // The first material result carries "Name matches" when the query matches the file name.
        assertEquals(docId, vm.materialResults.await { it.firstOrNull()?.where == "Name matches" }.first().documentId)

        vm.onQueryChange("")
        // An empty query empties the page results.
        vm.results.await { it.isEmpty() }
        // The "tag:" prefix searches page tags rather than text.
        vm.onQueryChange("tag:botany$u")
        assertEquals(listOf(page), vm.results.await().map { it.id })
        vm.onQueryChange("")
        vm.results.await { it.isEmpty() }
        // With the query empty, the toggled tag alone filters the pages, and no materials are
        // returned.
        vm.toggleTag("botany$u")
        assertEquals(listOf(page), vm.results.await().map { it.id })
        assertTrue(vm.materialResults.value.isEmpty())
    }
}
