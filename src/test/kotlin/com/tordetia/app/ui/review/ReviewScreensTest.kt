/*
 * Compose UI tests for the review hub and the flashcards screen. Before each test deck() rebuilds
 * the card store from nothing. ReviewScreen runs in a small NavHost whose deck route just shows
 * the deck id it got. FlashcardsScreen is tested opened on one deck, where grading on the free
 * plan should emit an upgrade prompt, and opened on the deck list, where a deck opens and Back
 * returns to the list.
 */
package com.tordetia.app.ui.review

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.ui.UiTestKit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalTestApi::class)
class ReviewScreensTest {
    private val app get() = UiTestKit.app

    /** A fresh card store: [due] due cards in deck "Waves" and one card graded for later. */
    private fun deck(due: Int): String = runBlocking {
        app.flashcards.observeAll().first().forEach { app.flashcards.delete(it.id) }
        val deck = app.flashcards.createDeck("Waves", "", 0)
        app.flashcards.addAll((0..due).map { "Question $it" to "Answer $it" }, deckId = deck)
        app.flashcards.review(app.flashcards.observeAll().first().first { it.question == "Question $due" }.id, 5)
        deck
    }

    @Test
    fun reviewHubCountsDueCardsAndDoReviewOpensTheDeck() = UiTestKit.mainHere { runComposeUiTest {
        val deck = deck(due = 2)
        setContent {
            UiTestKit.Screen {
                val nav = rememberNavController()
                // Only two destinations: the deck route just shows its deckId argument, so
                // clicking "Do review" proves that the right deck id was passed.
                NavHost(nav, "review") {
                    composable("review") { ReviewScreen(nav) }
                    composable("flashcards/{deckId}") { Text("Deck ${it.savedStateHandle.get<String>("deckId")}") }
                }
            }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("2 cards due").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Do review").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Deck $deck").fetchSemanticsNodes().isNotEmpty() }
    } }

    @Test
    fun gradingOnTheFreePlanAsksForTheUpgradeInsteadOfScheduling() = runComposeUiTest {
        val deck = deck(due = 1)
        // Collection starts before the screen composes, so it is already waiting when Good is
        // clicked.
        val prompt = CoroutineScope(Dispatchers.Default).async { app.entitlements.prompts.first() }
        setContent {
            UiTestKit.Screen { FlashcardsScreen(rememberNavController(), deckId = deck) }
        }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Question 0").fetchSemanticsNodes().isNotEmpty() }
        // The answer is hidden until the card is clicked.
        onNodeWithText("Click to show the answer").performClick()
        onNodeWithText("Answer 0").assertExists()
        onNodeWithText("Good").performClick()
        assertEquals(Entitlements.Reason.REVIEW, runBlocking { withTimeout(5_000) { prompt.await() } }.reason)
        val card = runBlocking { app.flashcards.observeAll().first().first { it.question == "Question 0" } }
        // Zero repetitions shows the grade was not applied; the direct review in deck() goes
        // through the store, not the screen.
        assertEquals(0, card.reps)
    }

    @Test
    fun anOpenDeckGoesBackToTheDeckList() = runComposeUiTest {
        deck(due = 1)
        // No deckId, so the screen opens on the deck list.
        setContent { UiTestKit.Screen { FlashcardsScreen(rememberNavController()) } }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Waves").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("Waves")[0].performClick()
        // The "Decks" heading disappearing shows that the deck opened.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Decks").fetchSemanticsNodes().isEmpty() }
        onNodeWithContentDescription("Back").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Decks").fetchSemanticsNodes().isNotEmpty() }
    }
}
