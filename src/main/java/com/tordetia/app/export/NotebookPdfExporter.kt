package com.tordetia.app.export

import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.repo.NoteRepository
import com.tordetia.app.generated.resources.Res
import com.tordetia.app.platform.Downloads
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Turns a notebook from the live database into a PDF:
 *
 *  1. read the notebook tree (off the main thread);
 *  2. render it with [NotebookPdf];
 *  3. write it into the OS Downloads folder, through a `.part` write-aside file.
 */
class NotebookPdfExporter(private val repo: NoteRepository) {

    /**
     * Export [notebookId]. Returns the written file, or a failure when the notebook
     * no longer exists or could not be written.
     */
    suspend fun export(notebookId: String): Result<File> = withContext(Dispatchers.IO) {
        runCatching {
            val notebook = read(notebookId)
                ?: error("That notebook no longer exists.")
            val dir = Downloads.folder()
            val file = Downloads.uniqueFile(dir, Downloads.safeName(notebook.name), "pdf")
            // Write-aside: a crash or disk-full mid-render must leave no half-written
            // PDF masquerading as a finished export in the user's Downloads.
            val partial = File(dir, file.name + ".part")
            try {
                val geist = geistFaces()
                val families = PdfFonts.systemFamilies()
                val fallbacks = PdfFonts.systemFallbacks()
                NotebookPdf.writeTo(partial, notebook) { doc -> PdfFonts(doc, geist, families, fallbacks) }
                // A rename can fail, so the bytes are copied across instead and the .part file is
                // removed.
                if (!partial.renameTo(file)) {
                    try {
                        partial.copyTo(file)
                    } catch (e: FileAlreadyExistsException) {
                        throw e
                    } catch (e: Exception) {
                        file.delete()
                        throw e
                    }
                    partial.delete()
                }
            } finally {
                // This runs on every exit path. After a successful rename nothing is left to
                // delete. After a render or copy failure, the half-written .part file is dropped.
                if (partial.exists()) partial.delete()
            }
            file
        }
    }

    private suspend fun read(notebookId: String): PdfNotebook? {
        val notebook = repo.observeNotebook(notebookId).first() ?: return null
        if (notebook.deletedAt != null) return null // a trashed notebook is not exported
        return PdfNotebook(notebook.name, repo.observeSections(notebookId).first().map { section ->
            PdfSection(section.name, repo.sectionPages(section.id).map(::note))
        })
    }

    /**
     * Tags are whitespace-separated. Splitting an empty string yields one blank entry, which the
     * filter drops. An unknown writing mode counts as not a sketch.
     */
    private fun note(page: Page) = PdfNote(
        title = page.title,
        body = page.body,
        bodyContent = page.bodyContent,
        handwriting = WritingMode.fromStorage(page.writingMode)?.handwriting == true,
        createdAt = page.createdAt,
        updatedAt = page.updatedAt,
        tags = page.tags.split(Regex("\\s+")).filter { it.isNotBlank() },
    )

    companion object {
        @Volatile private var geistCache: Map<String, FontSource>? = null

        /** The bundled Geist faces under `font/`, best-effort — a face that fails
         *  to load is simply left out. The result is cached. */
        suspend fun geistFaces(): Map<String, FontSource> {
            // The check is unsynchronised, so concurrent first calls may each load the fonts. The
            // last write wins.
            geistCache?.let { return it }
            val files = mapOf(
                "REGULAR" to "font/geist_regular.ttf",
                "BOLD" to "font/geist_bold.ttf",
                "ITALIC" to "font/geist_italic.ttf",
                "BOLD_ITALIC" to "font/geist_bold_italic.ttf",
                PdfFonts.MEDIUM to "font/geist_medium.ttf",
            )
            // Faces that fail to read are skipped. Whatever map results is cached, even a partial
            // or empty one, so failed faces are not retried.
            return files.mapNotNull { (face, path) ->
                runCatching { face to FontSource.Bytes(Res.readBytes(path)) }.getOrNull()
            }.toMap().also { geistCache = it }
        }
    }
}
