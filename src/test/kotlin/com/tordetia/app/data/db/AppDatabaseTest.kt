package com.tordetia.app.data.db

import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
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

class AppDatabaseTest {
    private val dir: File = Files.createTempDirectory("db").toFile()
    private val file = File(dir, "t.db")

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    /** Takes the file back to an older schema by hand, as an older app version left it. */
    private fun rewind(version: Int, vararg sql: String) {
        val c = BundledSQLiteDriver().open(file.path)
        sql.forEach { c.execSQL(it) }
        c.execSQL("PRAGMA user_version = $version")
        c.close()
    }

    @Test
    fun version12DataUpgradesThroughEveryMigration() = runBlocking {
        var db = AppDatabase.build(file)
        val page = NoteRepository(db).let { it.createPage(it.createSection(it.createNotebook("N"), "S"), "P") }
        db.flashcardDao().insert(Flashcard(id = "c", question = "q", answer = "a"))
        // The goal is stored with both isDone and status DONE. Only isDone survives the rewind, so
        // the later status check shows the migration derives status from it.
        db.goalDao().insert(Goal(id = "g", title = "Done goal", isDone = true, status = GoalStatus.DONE))
        db.memoryDao().upsertDocument(MemoryDocument(id = "d", displayName = "doc", sourceUri = "", mimeType = "", status = MemoryStatus.READY))
        db.close()
        rewind(
            12,
            "DROP TABLE material_questions", "DROP TABLE material_parts", "DROP TABLE decks",
            "ALTER TABLE flashcards DROP COLUMN deckId", "ALTER TABLE goals DROP COLUMN status",
            "ALTER TABLE pages DROP COLUMN position", "ALTER TABLE memory_documents DROP COLUMN kind",
            "ALTER TABLE memory_documents DROP COLUMN pageCount", "ALTER TABLE memory_chunks DROP COLUMN partIndex",
            "ALTER TABLE memory_chunks DROP COLUMN page",
        )

        db = AppDatabase.build(file)
        try {
            assertEquals("P", db.pageDao().getById(page)!!.title)
            // The recreated deckId column has no value for old cards, so it reads null.
            assertNull(db.flashcardDao().getById("c")!!.deckId)
            // The old done flag carries into the new status column.
            assertEquals(GoalStatus.DONE, db.goalDao().getById("g")!!.status)
            // The READY document has no parts after the rewind, so readyWithoutParts lists it.
            assertEquals(listOf("d"), db.materialDao().readyWithoutParts().map { it.id })
            assertTrue(db.deckDao().observeAll().first().isEmpty())
        } finally {
            db.close()
        }
    }

    @Test
    fun aVersionWithoutAMigrationPathStartsEmpty() = runBlocking {
        var db = AppDatabase.build(file)
        NoteRepository(db).createNotebook("Lost")
        db.close()
        rewind(5)
        db = AppDatabase.build(file)
        try {
            assertEquals(0, db.notebookDao().count())
        } finally {
            db.close()
        }
    }

    @Test
    fun memoryAndMaterialTransactionsReplaceWhatWasThere() = runBlocking {
        val db = AppDatabase.build(file)
        try {
            val dao = db.memoryDao()
            dao.upsertDocument(MemoryDocument(id = "d", displayName = "doc", sourceUri = "", mimeType = "", status = MemoryStatus.PENDING))
            // claim returns the number of rows it changed. The first call moves the PENDING
            // document to PROCESSING, and the second call on the same document changes nothing.
            assertEquals(1, dao.claim("d", MemoryStatus.PROCESSING, 1))
            assertEquals(0, dao.claim("d", MemoryStatus.PROCESSING, 2))
            val chunk = { i: Int, part: Int -> MemoryChunk(id = "c$i", documentId = "d", title = "", text = "t$i", orderIndex = i, partIndex = part) }
            dao.storeExtracted("d", listOf(chunk(0, 0), chunk(1, 1), chunk(2, 1)))
            // The second call replaces the first set, so c0 goes away and c2 moves to part 2.
            // chunkCount is then 2, and asking for parts 2 and 5 returns only c2.
            dao.storeExtracted("d", listOf(chunk(1, 1), chunk(2, 2)))
            dao.finishDigest("d")
            assertEquals(MemoryStatus.READY to 2, dao.observeDocuments().first().single().let { it.status to it.chunkCount })
            assertEquals(listOf("c2"), db.materialDao().chunksInParts("d", listOf(2, 5)).map { it.id })
            // An empty part list yields no chunks rather than all of them.
            assertTrue(db.materialDao().chunksInParts("d", emptyList()).isEmpty())

            val part = { i: Int -> MaterialPart(id = "p$i", documentId = "d", orderIndex = i, level = 0, title = "", pageStart = 0, pageEnd = 0, chars = 0) }
            db.materialDao().replaceParts("d", listOf(part(0), part(1)))
            // replaceParts drops p0 and p1, so only p2 is left.
            db.materialDao().replaceParts("d", listOf(part(2)))
            assertEquals(listOf("p2"), db.materialDao().parts("d").map { it.id })
            db.materialDao().insertQuestions(listOf(MaterialQuestion(documentId = "d", partIndex = 0, partTitle = "", question = "q", answer = "a", marks = 2)))
            assertEquals(listOf(QuestionCount("d", 1)), db.materialDao().observeQuestionCounts().first())
            // Deleting the document cascades to its chunks, parts and questions.
            dao.deleteDocument("d")
            assertTrue(dao.allChunks().isEmpty() && db.materialDao().parts("d").isEmpty())
        } finally {
            db.close()
        }
    }
}
