/*
 * Tests flashcards and the study chat on the shared app. The view models read the same flashcard
 * store, entitlements and usage meters that the app uses. The deck test drives card stepping,
 * grading and deletion directly. The generation and chat tests run under withModel, which signs in
 * on the free plan, zeroes this week's meters and loads a model. Their results are read back from
 * the store, the view-model state and the AI_ACTIONS meter.
 */
package com.tordetia.app.ui.review

import androidx.compose.runtime.snapshots.Snapshot
import com.tordetia.app.ui.UiTestKit
import com.tordetia.app.ui.UiTestKit.waitFor
import com.tordetia.app.data.billing.Meter
import com.tordetia.app.llm.LlmCatalog
import com.tordetia.app.platform.AppDirs
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** Flashcard decks, generation through the AI chain, and the study chat, on the app's own parts. */
class FlashcardsAndStudyTest {
    private val app get() = UiTestKit.app

    /**
     * Random suffix that keeps deck, notebook and question names apart across runs.
     */
    private val u = UUID.randomUUID().toString().take(6)

    /** Signed in on the free plan with this week's meters back at zero, and the model the llama stand-in loads. */
    private fun withModel(block: suspend () -> Unit) = runBlocking { UiTestKit.signedIn {
        // Giving back each meter's current use returns it to zero, so the allowance checks below
        // start fresh.
        Meter.entries.forEach { app.usage.giveBack(it, app.usage.current().used(it)) }
        UiTestKit.withScoutModel(block)
    } }

    @Test
    fun deckOpensStepsGradesAndIsDeleted() = runBlocking {
        val deck = app.flashcards.createDeck("Waves $u", "", 0)
        app.flashcards.addAll(listOf("Q1 $u" to "A1", "Q2 $u" to "A2", "Q3 $u" to "A3"), deckId = deck)
        val vm = FlashcardsViewModel(app)
        vm.openDeck(deck)
        // stepCard clamps to the deck of 3: 0+1 gives 1, 1+5 gives 6 and is held at the last index
        // 2, then 2-9 is held at 0.
        vm.stepCard(1, 3)
        vm.stepCard(5, 3)
        assertEquals(2, vm.cardIndex)
        vm.stepCard(-9, 3)
        assertEquals(0, vm.cardIndex)

        val card = app.flashcards.observeAll().first().first { it.question == "Q1 $u" }
        // A grade of 4 on a new card gives one repetition and a one-day interval.
        vm.answer(card.id, 4).join()
        val graded = app.database.flashcardDao().getById(card.id)!!
        assertEquals(1 to 1, graded.reps to graded.intervalDays)
        // The next review must be more than 23 hours ahead, which leaves slack around the one-day
        // interval.
        assertTrue(graded.nextReviewAt > System.currentTimeMillis() + 23 * 3_600_000L)

        // Set first so the test can check that deleteDeck clears it.
        vm.pendingDeleteDeckId = deck
        vm.deleteDeck(deck).join()
        assertNull(vm.openDeckId)
        assertNull(vm.pendingDeleteDeckId)
        assertTrue(app.flashcards.observeAll().first().none { it.deckId == deck })
    }

    @Test
    fun generationMakesADeckFromTheChosenPagesWithinTheFreeAllowance() = withModel {
        val repo = app.repository
        val sec = repo.createSection(repo.createNotebook("Optics $u"), "Light")
        val facts = listOf(
            "convex lens focus parallel rays" to "They meet at the focal point.",
            "concave lens spread incoming beams" to "It diverges them outwards.",
            "lens power unit called" to "The dioptre.",
            "lens focal length relation magnification formula" to "m equals image height over object height.",
            "lens refraction happen at curved glass" to "Light changes speed entering glass.",
            "camera lens adjust sharp image" to "It moves to change the image distance.",
        )
        // Six question-and-answer pairs separated by blank lines, each question tagged with the
        // given word so cards can be traced back to their page.
        fun notes(word: String) = facts.joinToString("\n\n") { (q, a) -> "Q: Why does the $q ($word)?\nA: $a" }
        val picked = repo.createPage(sec, "Lenses $u", bodyContent = notes("lens"))
        // Same facts tagged "mirror", so any card taken from this page would lack "(lens)".
        val skipped = repo.createPage(sec, "Mirrors $u", bodyContent = notes("mirror"))
        val vm = FlashcardsViewModel(app)
        // The scope list loads asynchronously, so the test waits for this notebook to show up in
        // it.
        waitFor { vm.scope.any { it.name == "Optics $u" } }
        // Everything starts selected; narrow it down to one page.
        vm.toggleAll()
        vm.togglePage(picked)
        assertEquals("Optics $u › Light · 1 page", scopeSummary(vm.scope, vm.selectedPageIds))
        assertTrue(skipped !in vm.selectedPageIds)

        vm.generate()
        waitFor { vm.generation !is CardGeneration.Running }
        val done = vm.generation as CardGeneration.Done
        // The free plan allows five cards a week, so twelve asked for become five.
        assertEquals(5 to 5, done.cards to done.requested)
        val saved = app.flashcards.observeAll().first().filter { it.deckId == done.deckId }
        assertEquals(5, saved.size)
        assertTrue(saved.all { "(lens)" in it.question })
        // Five cards use up the free weekly allowance, leaving none.
        assertEquals(0, app.entitlements.flashcardsLeft())
        // One generation counts as a single AI action, whatever the number of cards it makes.
        assertEquals(1, app.usage.current().used(Meter.AI_ACTIONS))
        // Finishing the generation opens the deck it made.
        vm.finishGeneration()
        assertEquals(done.deckId, vm.openDeckId)
    }

    @Test
    fun studyChatAnswersThroughTheAiChainAndClears() = withModel {
        val vm = StudyViewModel(app)
        // The padded text is trimmed before it is stored as the user's message.
        vm.send("  What bends light?  ")
        // Two messages mean the question and the reply; busy drops once the reply has arrived.
        waitFor { vm.messages.value.size == 2 && !vm.busy }
        assertEquals(StudyMessage(true, "What bends light?"), vm.messages.value[0])
        // The llama stand-in answers with the question it was given.
        assertEquals(StudyMessage(false, "What bends light?"), vm.messages.value[1])
        assertEquals(1, app.usage.current().used(Meter.AI_ACTIONS))
        vm.clear()
        assertTrue(vm.messages.value.isEmpty())
    }
}
