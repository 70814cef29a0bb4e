/*
 * Runs the material screen and view model on their own `TordetiaApp`, whose home directory is set
 * to a temporary folder before the app is first built. `imported` signs in, resets every usage
 * meter, and adds a Markdown file and a JPEG the way a drop would. It checks the skip notice for
 * the JPEG, then waits until the Markdown document is ready and returns its id. One test checks
 * the part and tab the screen opens on, the recent-open record and the scope line. The other
 * selects parts and asks a question through a model file created on disk for the test.
 */
package com.tordetia.app.ui.materials

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.billing.Meter
import com.tordetia.app.data.settings.RecentOpen
import com.tordetia.app.llm.LlmCatalog
import com.tordetia.app.platform.AppDirs
import com.tordetia.app.ui.navigation.LocalTordetiaApp
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The library adds dropped files; a material opens on the part or tab it was sent to and answers through the app's AI chain. */
@OptIn(ExperimentalTestApi::class)
class MaterialScreenTest {
    companion object {
        init {
            // This runs when the companion is initialised, so the property is set before the lazy
            // `app` reads it, and a home that is already set is left alone.
            if (System.getProperty("tordetia.home") == null) {
                System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-home").toString())
            }
        }

        val app by lazy { TordetiaApp(autoDownloadModels = false) }
    }

    private val u = UUID.randomUUID().toString().take(6)

    private suspend fun waitFor(check: suspend () -> Boolean) = com.tordetia.app.ui.UiTestKit.waitFor(check)

    /** A ready material added the way a drop adds it, on a signed-in free plan with fresh meters. */
    private fun imported(): String = runBlocking {
        com.tordetia.app.ui.UiTestKit.signIn(app)
        // Giving back each meter's current use brings it to zero, so earlier tests cannot use up
        // the free plan.
        Meter.entries.forEach { app.usage.giveBack(it, app.usage.current().used(it)) }
        val dir = Files.createTempDirectory("drop").toFile()
        val notes = File(dir, "Biology $u.md").apply {
            writeText("# Cells\nCells are the basic unit of life in every organism.\n\n# Enzymes\nEnzymes speed up reactions $u in cells.\n")
        }
        // A one-byte `.jpg` is enough for the library to skip it by its extension.
        val photo = File(dir, "board.jpg").apply { writeBytes(byteArrayOf(1)) }
        val library = MaterialsViewModel(app.memory, app.materials, app.entitlements)
        library.addPaths(listOf(notes.path, photo.path))
        waitFor { library.notice != null }
        assertEquals("Skipped 1 file: .jpg can't be read. Use ${MaterialsViewModel.FORMATS}.", library.notice)
        var id = ""
        // Polls the documents until the one named after the notes file is READY, keeping its id as
        // it goes.
        waitFor {
            val doc = app.memory.observeDocuments().first().firstOrNull { it.displayName == notes.name }
            id = doc?.id.orEmpty()
            doc?.status == "READY"
        }
        id
    }

    @Test
    fun opensOnTheAskedPartOrTab() = runComposeUiTest {
        val id = imported()
        val vm = MaterialViewModel(app, id)
        // Held in snapshot state, so changing it later recomposes the screen with the new target.
        var initial by mutableStateOf("PART:1")
        setContent {
            CompositionLocalProvider(LocalTordetiaApp provides app) {
                MaterialScreen(rememberNavController(), id, initial, vm)
            }
        }
        waitUntil(timeoutMillis = 10_000) { vm.readingChunks.isNotEmpty() }
        // Opening on "PART:1" is expected to show the Enzymes text.
        onNodeWithText("Enzymes speed up reactions $u in cells.").assertExists()
        // The open is recorded for Home's "Jump back in".
        waitUntil(timeoutMillis = 10_000) {
            // `runBlocking` reads the flow's current list on each poll of the synchronous
            // `waitUntil`.
            runBlocking { app.settings.recentOpens.first() }.any { it.kind == RecentOpen.MATERIAL && it.id == id }
        }
        // The scope line follows the document the screen collects, here a change of kind.
        vm.setKind(com.tordetia.app.data.memory.MaterialKind.PAST_PAPER)
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Using the whole past paper").fetchSemanticsNodes().isNotEmpty() }
        // Switching the target after the first composition should select the Questions tab.
        initial = "QUESTIONS"
        waitForIdle()
        onNodeWithText("Questions").assertIsSelected()
    }

    @Test
    fun partSelectionAndAskThroughTheModel() {
        val id = imported()
        val scout = LlmCatalog.MATERIALS_1
        val model = File(File(AppDirs.files, "llm").apply { mkdirs() }, scout.fileName)
        // `setLength` creates a file of the catalog's listed size without writing any content.
        RandomAccessFile(model, "rw").use { it.setLength(scout.sizeBytes) }
        try {
            runBlocking {
                val vm = MaterialViewModel(app, id)
                // The two `#` headings in the notes give the two parts.
                waitFor { vm.parts.value.size == 2 && vm.document.value != null }
                vm.toggle(vm.parts.value[1])
                assertEquals(setOf(1), vm.selected)
                vm.selectAll()
                assertEquals(setOf(0, 1), vm.selected)
                // Clearing the selection leaves the question to run over the whole material.
                vm.clearSelection()

                // The llama stand-in answers with the question; with no citation the first excerpts become the sources.
                vm.ask("What do enzymes do?")
                waitFor { !vm.asking }
                val answer = vm.exchanges.single()
                assertEquals("What do enzymes do?", answer.answer)
                // The answer cites nothing, so both parts' first excerpts, Cells and Enzymes,
                // become the sources.
                assertEquals(listOf("Cells", "Enzymes"), answer.sources.map { it.title })
                assertTrue(answer.covered)
            }
        } finally {
            runBlocking { app.llm.unload() }
            model.delete()
        }
    }
}
