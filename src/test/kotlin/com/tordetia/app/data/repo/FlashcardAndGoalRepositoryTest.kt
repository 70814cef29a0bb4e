/*
 * Checks FlashcardRepository's SM-2 scheduling and deck handling, and GoalRepository's status and
 * done handling, on a database file in a temporary directory. Text is trimmed on the way in and
 * blank entries are dropped.
 */
package com.tordetia.app.data.repo

import com.tordetia.app.data.db.AppDatabase
import com.tordetia.app.data.db.GoalStatus
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class FlashcardAndGoalRepositoryTest {
    private val dir: File = Files.createTempDirectory("cards").toFile()
    private val db = AppDatabase.build(File(dir, "t.db"))
    private val cards = FlashcardRepository(db)
    private val goals = GoalRepository(db)
    /**
     * This is the number of milliseconds in a day.
     */
    private val day = 24L * 60 * 60 * 1000

    @AfterTest
    fun tearDown() {
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun reviewSchedulesCardsTheSm2Way() = runBlocking {
        cards.add(" Q1 ", " A1 ")
        // A blank question is dropped, so only one card is stored.
        cards.add("  ", "dropped")
        assertEquals(1, cards.count())
        val id = cards.due().single().also { assertEquals("Q1" to "A1", it.question to it.answer) }.id

        // Quality 5, 5, 5: gaps of 1, 6, then 6 x ease (2.8) = 16 days, and the card leaves the due list.
        val gaps = (1..3).map {
            // Adding half a day before the division rounds each gap to whole days and absorbs the
            // time between this reading and the review's own clock.
            val before = System.currentTimeMillis()
            cards.review(id, 5)
            val c = db.flashcardDao().getById(id)!!
            (c.nextReviewAt - before + day / 2) / day
        }
        assertEquals(listOf(1L, 6L, 16L), gaps)
        val ease = db.flashcardDao().getById(id)!!.ease
        // Each quality-5 review adds 0.1 to the starting ease of 2.5, so three reviews give 2.8.
        assertEquals(2.8f, ease, 0.001f)
        assertTrue(cards.due().isEmpty())

        // A failed grade restarts the count at one day and keeps the ease.
        cards.review(id, 1)
        val lapsed = db.flashcardDao().getById(id)!!
        assertEquals(Triple(0, 1, ease), Triple(lapsed.reps, lapsed.intervalDays, lapsed.ease))
    }

    @Test
    fun decksHoldCardsAndDeletingADeckRemovesThem() = runBlocking {
        // A blank title becomes "Untitled deck".
        val deck = cards.createDeck("  ", "prompt", 3)
        cards.addAll(listOf("q" to "a", "q2" to " "), deckId = deck)
        cards.add("inbox", "card")
        var decks = cards.observeDecks().first()
        assertEquals("Untitled deck" to "TRIANGLE", decks.single().let { it.title to it.shapeName })
        // Each deck edit takes the current deck list, so the list is read again after every
        // change.
        cards.renameDeck(deck, "Forces", decks)
        decks = cards.observeDecks().first()
        cards.setDeckShape(deck, "CIRCLE", decks)
        decks = cards.observeDecks().first()
        cards.setDeckColor(deck, 7, decks)
        assertEquals(Triple("Forces", "CIRCLE", 7), cards.observeDecks().first().single().let { Triple(it.title, it.shapeName, it.colorIndex) })

        cards.deleteDeck(deck)
        assertTrue(cards.observeDecks().first().isEmpty())
        // Deleting the deck removes its cards, and the card added outside any deck stays.
        assertEquals(listOf("inbox"), cards.observeAll().first().map { it.question })
    }

    @Test
    fun goalsTrackStatusAndDoneTogether() = runBlocking {
        // A blank title adds nothing and returns an empty id.
        assertEquals("", goals.add("   "))
        val a = goals.add(" Read ch. 3 ", "  notes ")
        val b = goals.add("Past paper", status = GoalStatus.DONE)
        assertTrue(goals.observeGoals().first().single { it.id == b }.isDone)
        // Only goal a is active, because b was added as DONE.
        assertEquals(1, goals.observeActiveCount().first())

        goals.setStatus(a, GoalStatus.DOING)
        assertEquals(listOf(a), goals.getActive().map { it.id })
        // Marking a goal done also sets its status to DONE.
        goals.toggleDone(a, true)
        assertEquals(GoalStatus.DONE, db.goalDao().getById(a)!!.status)
        goals.rename(a, " ")
        // The blank rename is ignored, so the title trimmed at add time stays.
        assertEquals("Read ch. 3", db.goalDao().getById(a)!!.title)

        goals.clearDone()
        assertTrue(goals.observeGoals().first().isEmpty())
    }
}
