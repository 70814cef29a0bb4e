/*
 * Runs MaterialsRepository's study tools over a Markdown file imported through MemoryRepository,
 * with an AiProvider that picks a fixed answer by a phrase in the system prompt. The test polls
 * observeDocument until the import is READY. It then checks ask, keyPoints, generateQuestions,
 * mark, makeFlashcards and questionsToDeck in turn, and each result comes from parsing one of
 * those fixed answers. The question made by generateQuestions is fed into mark and
 * questionsToDeck, so the order of calls matters.
 */
package com.tordetia.app.data.memory

import com.tordetia.app.ai.AiProvider
import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.repo.FlashcardRepository
import com.tordetia.app.data.settings.SettingsRepository
import java.io.File
import java.nio.file.Files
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

/** The study tools over an imported material, with the model's answers in each shape the parsers read. */
class MaterialStudyTest {
    private val dir: File = Files.createTempDirectory("study").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Answers like the model would, picked by the prompt it is given. */
    private val ai = object : AiProvider {
        // An unmatched prompt throws inside elevate instead of returning a failed Result, so any
        // new prompt wording fails the test.
        override suspend fun elevate(text: String, systemPrompt: String, model: String?, maxOutputTokens: Int?): Result<String> =
            Result.success(
                when {
                    "numbered excerpts" in systemPrompt ->
                        if ("weather" in text) "NOT IN MATERIAL." else "Energy is conserved [2]. Friction opposes motion [1][1] and [9]."
                    "Write the key points" in systemPrompt -> "\n- **Friction** opposes motion\n- **Force** is a push or a pull\n"
                    "exam practice questions" in systemPrompt -> """
                        Here are your questions:
                        Q: Explain what a resultant force does to an object.
                        MARKS: 2
                        ANSWER:
                        - it causes the object to accelerate
                        - in the direction of the resultant force

                        2. Q: Name the capital city of France here. (3 marks)
                        A: Paris is the capital
                    """.trimIndent()
                    "ONE point of the mark scheme" in systemPrompt ->
                        if ("check: it causes" in text) "<think>Maybe NO, but it says accelerates.</think>\nYES" else "<think>YES?</think> NO."
                    "revision flashcards" in systemPrompt ->
                        "1) **Q:** What does friction oppose?\nA: Motion between surfaces.\n\nQ: What does a resultant force cause?\nA: Acceleration."
                    else -> error("unexpected prompt")
                },
            )
    }
    private val memory = MemoryRepository(
        db.memoryDao(), MaterialExtractor(), MemoryDigester(db.memoryDao(), ai, scope), scope,
        materials = db.materialDao(), storeDir = File(dir, "store"),
    )
    private val flashcards = FlashcardRepository(db, ai)
    /**
     * This is assigned in init after tordetia.home is set, so the SettingsRepository it is given
     * is built against the temporary home.
     */
    private val materials: MaterialsRepository

    init {
        System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-study").toString())
        materials = MaterialsRepository(db, memory, ai, flashcards, SettingsRepository())
    }

    @AfterTest
    fun tearDown() {
        scope.cancel()
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun askSummariseQuestionMarkAndMakeCards() = runBlocking {
        val file = File(dir, "Physics notes.md").apply {
            writeText(
                "# Forces\nA resultant force causes an object to accelerate in the direction of the force. " +
                    "Friction is a force that opposes motion between surfaces.\n\n" +
                    "# Energy\nEnergy is conserved in a closed system. Kinetic energy depends on mass and on speed.\n",
            )
        }
        val id = memory.enqueue(file.absolutePath, file.name, "text/markdown")!!
        var doc = materials.observeDocument(id).first()!!
        // This loop has no limit, so an import that never reaches READY hangs the test.
        while (doc.status != "READY") { delay(50); doc = materials.observeDocument(id).first()!! }
        val parts = db.materialDao().parts(id)

        // Citations are renumbered to their chips in first-cited order; a number the model wasn't given is dropped.
        val answer = materials.ask(doc, emptyList(), "What does friction do?").getOrThrow()
        // The model cited [2] then [1][1] then [9]. Excerpt 2 becomes [1] and excerpt 1 becomes
        // [2], the repeated [1] collapses to one, and [9] is removed.
        assertEquals("Energy is conserved [1]. Friction opposes motion [2] and.", answer.answer)
        assertEquals(listOf("Energy", "Forces"), answer.sources.map { it.title })
        val refused = materials.ask(doc, emptyList(), "What is the weather?").getOrThrow()
        // The "weather" question gets the NOT IN MATERIAL answer, which marks the result as not
        // covered and gives no sources.
        assertFalse(refused.covered)
        assertTrue(refused.sources.isEmpty())

        // The blank lines before and after the model's list are trimmed away.
        assertEquals("- **Friction** opposes motion\n- **Force** is a push or a pull", materials.keyPoints(doc, parts[0]).getOrThrow())

        // Only the question the material backs up is kept, with its marks and mark scheme.
        val steps = mutableListOf<String>()
        // Two questions are parsed but only one is kept, and the progress callback's last label
        // reports that count.
        assertEquals(1, materials.generateQuestions(doc, emptyList(), 5) { _, _, label -> steps += label }.getOrThrow())
        assertEquals("Saving 1 questions…", steps.last())
        val question = materials.observeQuestions(id).first().single()
        assertEquals(Triple(2, 0, "Forces"), Triple(question.marks, question.partIndex, question.partTitle))

        // The verdict is the first YES/NO after the thinking block.
        val marking = materials.mark(question, "It makes the object accelerate.").getOrThrow()
        // The first point gets YES even though its thinking block says NO. The second point's only
        // YES is inside its thinking block, so its verdict is the NO after it.
        assertEquals(listOf(true, false), marking.points.map { it.made })
        // One of the two mark-scheme points is made, giving 1 out of 2.
        assertEquals(1 to 2, marking.score to marking.outOf)

        // Both "1) **Q:**" and plain "Q:" lines parse as questions, with the numbering and bold
        // removed.
        val deck = materials.makeFlashcards(doc, listOf(0), 4, "", 2) { _, _, _ -> }.getOrThrow()
        assertEquals(2, deck.cards)
        assertEquals(listOf("What does friction oppose?", "What does a resultant force cause?"),
            db.flashcardDao().observeAll().first().map { it.question })
        // The deck title starts with the file name without its extension, followed by " · ".
        assertTrue(flashcards.observeDecks().first().single { it.id == deck.deckId }.title.startsWith("Physics notes · "))

        val fromQuestions = materials.questionsToDeck(doc, listOf(question), 0)
        assertEquals("Physics notes · questions", flashcards.observeDecks().first().single { it.id == fromQuestions }.title)
    }
}
