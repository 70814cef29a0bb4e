/*
 * Seeds the flashcards so that exactly two are due, then shows `HomeScreen` inside a nav host
 * whose "review" route is a simple text. It checks the due count, checks that the desk registers
 * its shortcut while it is shown, and checks that pressing "Review cards" navigates away and
 * removes that shortcut.
 */
package com.tordetia.app.ui.home

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.ui.UiTestKit
import com.tordetia.app.ui.navigation.ShortcutRegistry
import kotlin.test.Test
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class HomeScreenTest {
    private val app get() = UiTestKit.app

    @Test
    fun deskCountsDueCardsRegistersNewAndOpensReview() = UiTestKit.mainHere { runComposeUiTest {
        runBlocking {
            // Deleting every existing card makes the due count depend only on the three added
            // next.
            app.flashcards.observeAll().first().forEach { app.flashcards.delete(it.id) }
            app.flashcards.addAll(listOf("Q1" to "A1", "Q2" to "A2", "Q3" to "A3"))
            // A graded card is no longer due.
            app.flashcards.review(app.flashcards.observeAll().first().first().id, 5)
        }
        // The screen writes its shortcuts into this registry, so the test can read them directly.
        val registry = ShortcutRegistry()
        setContent {
            UiTestKit.Screen(registry) {
                val nav = rememberNavController()
                NavHost(nav, "home") {
                    composable("home") { HomeScreen(nav) }
                    composable("review") { Text("Review opened") }
                }
            }
        }
        // Three cards minus the one graded leaves the 2 due that the desk should report.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("2 cards due for review").fetchSemanticsNodes().isNotEmpty() }
        // Ctrl+N means "new notebook" while the desk shows.
        assertNotNull(registry.get("home"))
        // The button may lie below the fold, so it is scrolled into view before the click.
        onNodeWithText("Review cards").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Review opened").fetchSemanticsNodes().isNotEmpty() }
        // Waiting for idle lets the home destination leave composition before the registry is
        // checked.
        waitForIdle()
        assertNull(registry.get("home"))
    } }
}
