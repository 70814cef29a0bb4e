/*
 * Tests restoring a library from a ZIP archive made by LibraryArchive and from an older JSON
 * export. Each library is a database plus a files directory under one temp dir, and library()
 * records every database so tearDown can close them all before deleting the directory. The tests
 * check that files and the absolute paths in page bodies move to the target library, that bad
 * inputs are refused before any change, and that replacing a non-empty library first writes a
 * safety copy to the given downloads folder.
 */
package com.tordetia.app.data.sync

import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.NoteRepository
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class LibraryRestoreTest {
    private val dir: File = Files.createTempDirectory("restore").toFile()
    private val dbs = mutableListOf<AppDatabase>()

    /**
     * Returns the database at name/t.db paired with the name/files directory, which this helper
     * does not create.
     */
    private fun library(name: String): Pair<AppDatabase, File> =
        AppDatabase.build(File(dir, "$name/t.db")).also { dbs += it } to File(dir, "$name/files")

    @AfterTest
    fun tearDown() {
        dbs.forEach { it.close() }
        dir.deleteRecursively()
    }

    @Test
    fun archiveRestoresIntoAFreshLibraryWithFilesAndPathsMovedToThisDevice() = runBlocking {
        val (dbA, filesA) = library("a")
        val repo = NoteRepository(dbA)
        val section = repo.createSection(repo.createNotebook("Biology"), "Cells")
        // The attachment lives under library a's files directory, and the page body below embeds
        // its absolute path.
        val image = File(filesA, "attachments/cell.png").apply { parentFile.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val page = repo.createPage(section, "Mitochondria", body = "Powerhouse ![](${image.absolutePath})")
        // The trashed Draft page is left out of the "1 page" summary below.
        repo.deletePage(repo.createPage(section, "Draft"))
        val archive = File(dir, "out/lib.zip")
        LibraryArchive.exportTo(dbA, filesA, archive)
        // The export leaves only lib.zip in its folder, with no other files beside it.
        assertEquals(listOf("lib.zip"), archive.parentFile.list()!!.toList())

        val (dbB, filesB) = library("b")
        val outcome = LibraryRestore.restore(dbB, filesB, archive, File(dir, "downloads"))
        assertNull(outcome.safetyCopy) // nothing to lose in an empty library
        assertEquals("Restored 1 notebook, 1 page.", outcome.describe())
        val moved = File(filesB, "attachments/cell.png")
        assertContentEquals(byteArrayOf(1, 2, 3), moved.readBytes())
        val restored = NoteRepository(dbB).sectionPages(section).single { it.id == page }
        // The image path in the body is rewritten from library a's files directory to library b's.
        assertEquals("Powerhouse ![](${moved.absolutePath})", restored.body)
        // Two fingerprints of the same unchanged library must be equal.
        assertEquals(LibraryArchive.fingerprint(dbB, filesB), LibraryArchive.fingerprint(dbB, filesB))
    }

    @Test
    fun oldJsonBackupReplacesNotesAfterASafetyCopyAndBadFilesChangeNothing() = runBlocking {
        val (dbA, filesA) = library("a")
        val repoA = NoteRepository(dbA)
        repoA.createPage(repoA.createSection(repoA.createNotebook("History"), "Tudors"), "Henry VIII")
        val json = File(dir, "old.json").apply { writeText(repoA.exportLibraryJson().getOrThrow()) }

        val (dbB, filesB) = library("b")
        val repoB = NoteRepository(dbB)
        repoB.createPage(repoB.createSection(repoB.createNotebook("Maths"), "Algebra"), "Quadratics")
        val downloads = File(dir, "downloads")

        // Refused before anything is copied or replaced.
        val newer = File(dir, "newer.zip")
        ZipOutputStream(newer.outputStream()).use {
            it.putNextEntry(ZipEntry("library.json"))
            // The archive declares schemaVersion 999, which the restore must refuse as coming from
            // a newer version.
            it.write("""{"format":2,"schemaVersion":999,"tables":{"notebooks":{"columns":["id"],"rows":[["x"]]}}}""".encodeToByteArray())
        }
        val empty = File(dir, "empty.json").apply { writeText("""{"version":1,"exportedAt":1}""") }
        val junk = File(dir, "junk.txt").apply { writeText("hello") }
        // Each expected fragment is looked for in the exception text, and assertTrue shows that
        // text if it is missing.
        for ((file, message) in listOf(newer to "newer version", empty to "any Tordetia notes", junk to "isn't an Tordetia backup")) {
            val e = assertFailsWith<IllegalArgumentException> { LibraryRestore.restore(dbB, filesB, file, downloads) }
            assertTrue(message in e.message!!, e.message)
        }
        // No refused file produced a safety copy, so downloads is still missing or empty.
        assertTrue(downloads.list().isNullOrEmpty())

        val outcome = LibraryRestore.restore(dbB, filesB, json, downloads)
        // The JSON backup brings one notebook, reported in notesOnlyNotebooks.
        assertEquals(1, outcome.notesOnlyNotebooks)
        // Maths is gone: the backup replaces the library rather than merging into it.
        assertEquals(listOf("History"), repoB.observeNotebooksOnce().map { it.name })
        val safety = outcome.safetyCopy!!
        assertEquals(downloads, safety.parentFile)
        assertTrue(outcome.describe().endsWith("saved to Downloads as \"${safety.name}\"."))
        // The safety copy is a full archive of the library as it was.
        val (dbC, filesC) = library("c")
        // Restoring the safety copy into a third library gives back Maths, so it holds library b
        // as it was before the restore.
        LibraryRestore.restore(dbC, filesC, safety, downloads)
        assertEquals(listOf("Maths"), NoteRepository(dbC).observeNotebooksOnce().map { it.name })
    }

    private suspend fun NoteRepository.observeNotebooksOnce() = observeNotebooks().first()
}
