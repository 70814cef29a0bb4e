/*
 * Exports a notebook with two sections and three pages to a PDF and reads it back with PDFBox.
 * user.home points at the temp dir so the Downloads folder lands there, and tearDown restores it.
 * The checks cover file naming, the page count, the title metadata, the outline of sections and
 * notes, and the refusal for a trashed notebook.
 */
package com.tordetia.app.export

import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.NoteRepository
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader

class NotebookPdfExporterTest {
    private val dir: File = Files.createTempDirectory("pdf").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val repo = NoteRepository(db)
    private val home = System.getProperty("user.home")

    @AfterTest
    fun tearDown() {
        System.setProperty("user.home", home)
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun notebookIsWrittenToDownloadsWithEveryPageAndTrashedOnesRefused() = runBlocking {
        System.setProperty("user.home", dir.path)
        // The name holds ':' and '?', which become '_' in the file name while the PDF title keeps
        // them.
        val nb = repo.createNotebook("Bio: cells?")
        val cells = repo.createSection(nb, "Cells")
        repo.createPage(cells, "Mitosis", body = "Prophase, metaphase, anaphase, telophase.\n• Spindle")
        repo.createPage(cells, "Meiosis", body = "Two divisions.")
        repo.createPage(repo.createSection(nb, "Plants"), "Photosynthesis", body = "6CO2 + 6H2O → C6H12O6 + 6O2")
        val exporter = NotebookPdfExporter(repo)

        val file = exporter.export(nb).getOrThrow()
        // A second export of the same notebook gets " (2)" instead of overwriting the first.
        val second = exporter.export(nb).getOrThrow()
        val downloads = File(dir, "Downloads")
        assertEquals(listOf("Bio_ cells_ (2).pdf", "Bio_ cells_.pdf"), downloads.list()!!.sorted())
        assertEquals(downloads, file.parentFile)
        assertEquals("Bio_ cells_ (2).pdf", second.name)
        Loader.loadPDF(file).use { pdf ->
            // The cover carries the contents, then each note starts a page.
            assertEquals(4, pdf.numberOfPages)
            assertEquals("Bio: cells?", pdf.documentInformation.title)
            // The outline maps each section bookmark to its page bookmarks, in creation order.
            val outline = pdf.documentCatalog.documentOutline.children().map { s -> s.title to s.children().map { it.title } }
            assertEquals(listOf("Cells" to listOf("Mitosis", "Meiosis"), "Plants" to listOf("Photosynthesis")), outline)
        }

        repo.deleteNotebook(nb)
        // Once the notebook is trashed, export returns a failure.
        assertTrue(exporter.export(nb).isFailure)
    }
}
