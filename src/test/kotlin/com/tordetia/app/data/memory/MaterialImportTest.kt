/*
 * Imports files of several formats through MemoryRepository and checks the parts, chunks, page
 * counts and errors that the background extraction stores. Extraction runs on a SupervisorJob
 * scope on the IO dispatcher, so enqueue returns an id at once and settled polls until every
 * document is READY or FAILED. The helpers build a two-page PDF with PDFBox, giving it one outline
 * entry per page, and write DOCX and PPTX files as zips that hold only XML entries. The AI
 * provider returns a failure on every call. tearDown cancels the scope before closing the
 * database.
 */
package com.tordetia.app.data.memory

import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.repo.FlashcardRepository
import com.tordetia.app.data.settings.SettingsRepository
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem

class MaterialImportTest {
    private val dir: File = Files.createTempDirectory("materials").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    /**
     * SupervisorJob stops one failed import from cancelling the other imports on this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val noAi = object : AiProvider {
        override suspend fun elevate(text: String, systemPrompt: String, model: String?, maxOutputTokens: Int?) =
            Result.failure<String>(IllegalStateException("unused"))
    }
    private val store = File(dir, "store")
    private val memory = MemoryRepository(
        db.memoryDao(), MaterialExtractor(), MemoryDigester(db.memoryDao(), noAi, scope), scope,
        materials = db.materialDao(), storeDir = store,
    )

    @AfterTest
    fun tearDown() {
        // Background work is cancelled before the database closes.
        scope.cancel()
        db.close()
        dir.deleteRecursively()
    }

    private suspend fun settled(): List<MemoryDocument> {
        // It polls 200 times with 50 ms between tries, about ten seconds in all, then fails the
        // test through error.
        repeat(200) {
            val docs = memory.observeDocuments().first()
            if (docs.all { it.status == "READY" || it.status == "FAILED" }) return docs
            delay(50)
        }
        error("extraction did not finish")
    }

    /**
     * Each map entry becomes one zip entry holding that XML as bytes, and the file name carries
     * the extension.
     */
    private fun zip(name: String, entries: Map<String, String>) = File(dir, name).also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            entries.forEach { (path, xml) -> z.putNextEntry(ZipEntry(path)); z.write(xml.toByteArray()); z.closeEntry() }
        }
    }

    private fun pdf(): File = File(dir, "Physics lecture.pdf").also { f ->
        PDDocument().use { doc ->
            val outline = PDDocumentOutline()
            // Each pair becomes one page with one line of Helvetica 12 text plus an outline item
            // that points at that page, so the outline gives one part per page.
            listOf("Forces" to "A force is a push or a pull.", "Energy" to "Energy is conserved in a closed system.")
                .forEach { (title, text) ->
                    val page = PDPage().also(doc::addPage)
                    PDPageContentStream(doc, page).use { cs ->
                        cs.beginText(); cs.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                        cs.newLineAtOffset(72f, 700f); cs.showText(text); cs.endText()
                    }
                    outline.addLast(PDOutlineItem().apply { this.title = title; destination = PDPageFitDestination().apply { setPage(page) } })
                }
            doc.documentCatalog.documentOutline = outline
            doc.save(f)
        }
    }

    @Test
    fun importsEachFormatIntoPartsAndChunksAndRefusesImagesAndOversize() = runBlocking {
        // The two headings use the styles "Heading1" and "Heading 1", and both are expected as
        // parts.
        val docx = zip("Chemistry notes.docx", mapOf("word/document.xml" to """<w:document xmlns:w="w"><w:body>
            <w:p><w:pPr><w:pStyle w:val="Heading1"/></w:pPr><w:r><w:t>Atoms</w:t></w:r></w:p>
            <w:p><w:r><w:t>Atoms have a nucleus of protons and neutrons.</w:t></w:r></w:p>
            <w:p><w:pPr><w:pStyle w:val="Heading 1"/></w:pPr><w:r><w:t>Bonds</w:t></w:r></w:p>
            <w:p><w:r><w:t>Ionic bonds transfer electrons.</w:t></w:r></w:p></w:body></w:document>"""))
        val slide = { title: String, body: String ->
            """<p:sld xmlns:p="p" xmlns:a="a"><a:p><a:r><a:t>$title</a:t></a:r></a:p><a:p><a:r><a:t>$body</a:t></a:r></a:p></p:sld>"""
        }
        // slide10 is written before slide2, yet the expected titles run Cells then Enzymes,
        // numbered 1 and 2, so the slides are ordered by their number.
        val pptx = zip("Biology.pptx", mapOf(
            "ppt/slides/slide10.xml" to slide("Enzymes", "Enzymes speed up reactions."),
            "ppt/slides/slide2.xml" to slide("Cells", "Cells are the unit of life."),
        ))
        val txt = File(dir, "History.md").apply {
            // Each "# " line starts a part titled by the rest of that line.
            writeText("# The Normans\nThe Normans conquered England in 1066.\n\n# The Tudors\nHenry VIII broke with Rome.\n")
        }
        val image = File(dir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // setLength makes a file one byte over 10 MiB without writing its content, and the import
        // is expected to fail it as too large.
        val huge = File(dir, "huge.txt").apply { RandomAccessFile(this, "rw").use { it.setLength(10L * 1024 * 1024 + 1) } }

        val ids = listOf(
            pdf() to "application/pdf",
            docx to "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            pptx to "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            txt to "text/markdown", image to "image/png", huge to "text/plain",
        ).map { (f, mime) -> memory.enqueue(f.absolutePath, f.name, mime)!! }
        val byId = settled().associateBy { it.id }
        val m = db.materialDao()
        // Only the first four files produce parts; the image and the oversized file end FAILED.
        val titles = ids.take(4).map { id -> m.parts(id).map { it.title } }
        assertEquals(
            listOf(listOf("Forces", "Energy"), listOf("Atoms", "Bonds"), listOf("1 · Cells", "2 · Enzymes"), listOf("The Normans", "The Tudors")),
            titles,
        )
        // The PDF's parts follow its outline, pages and chunks carry the part they belong to.
        val pdfId = ids[0]
        assertEquals(2, byId.getValue(pdfId).pageCount)
        // Page numbers are one-based, and each part covers only its own page.
        assertEquals(listOf(1 to 1, 2 to 2), m.parts(pdfId).map { it.pageStart to it.pageEnd })
        val chunks = db.memoryDao().chunksFor(pdfId)
        // Chunk one holds the second page's text and carries part index 1.
        assertEquals(listOf(0, 1), chunks.map { it.partIndex })
        assertTrue(chunks[1].text.contains("Energy is conserved"))
        assertEquals(MaterialKind.LECTURE_NOTES.name, byId.getValue(pdfId).kind)
        // Imports are copies inside the store.
        assertEquals(store.canonicalPath, File(byId.getValue(pdfId).sourceUri).parentFile.canonicalPath)

        assertEquals("FAILED", byId.getValue(ids[4]).status)
        assertTrue(byId.getValue(ids[4]).error.contains("images"))
        assertEquals("FAILED", byId.getValue(ids[5]).status)
        assertTrue(byId.getValue(ids[5]).error.contains("too large"))
    }

    @Test
    fun renameKindRemoveAndRetry() = runBlocking {
        // This is set before SettingsRepository is built on the next line.
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-mat").toString())
        val materials = MaterialsRepository(db, memory, noAi, FlashcardRepository(db), SettingsRepository())
        // A file holding only spaces has no text, so its import fails with the message checked
        // below.
        val empty = File(dir, "empty.txt").apply { writeText("  ") }
        val id = memory.enqueue(empty.absolutePath, empty.name, "text/plain")!!
        assertEquals("No readable text in this file.", settled().single().error)

        // Retry re-reads the stored copy once it has text.
        val doc = db.materialDao().document(id)!!
        // Writing text into the stored copy lets retry succeed, because retry reads that copy and
        // not the first file.
        File(doc.sourceUri).writeText("Photosynthesis turns light into chemical energy in plants.")
        memory.retry(id)
        assertEquals("READY", settled().single().status)

        materials.rename(id, "  Plants  ")
        // Names are trimmed, and a blank rename changes nothing, so the name stays "Plants".
        materials.rename(id, " ")
        materials.setKind(id, MaterialKind.TEXTBOOK)
        val renamed = db.materialDao().document(id)!!
        assertEquals("Plants" to "TEXTBOOK", renamed.displayName to renamed.kind)

        memory.removeDocument(id)
        assertTrue(memory.observeDocuments().first().isEmpty())
        // Removing a document also deletes its stored copy and its chunks.
        assertFalse(File(doc.sourceUri).exists())
        assertTrue(db.memoryDao().chunksFor(id).isEmpty())
    }
}
