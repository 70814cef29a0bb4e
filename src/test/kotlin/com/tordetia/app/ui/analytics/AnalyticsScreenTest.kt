/*
 * Creates a page today through the shared test app, opens AnalyticsScreen in the kit's screen
 * wrapper and waits for the heatmap to count it, then checks the streak and time labels.
 */
package com.tordetia.app.ui.analytics

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.ui.UiTestKit
import java.time.LocalDate
import kotlin.test.Test
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class AnalyticsScreenTest {
    @Test
    fun progressShowsTodayInTheHeatmapWithStreakAndTime() = runComposeUiTest {
        val repo = UiTestKit.app.repository
        runBlocking { repo.createPage(repo.createSection(repo.createNotebook("Heat"), "Map"), "Today's page") }
        setContent { UiTestKit.Screen { AnalyticsScreen(rememberNavController()) } }
        // Each cell's description starts with its ISO date and a colon, so today's cell is found
        // by that prefix once the page's edit has been loaded.
        waitUntil(timeoutMillis = 10_000) {
            onAllNodesWithContentDescription("${LocalDate.now()}: ", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        // 364 earlier days and today, one cell each.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription(" edits", substring = true).fetchSemanticsNodes().size == 365 }
        onNodeWithText("Current streak").assertExists()
        onNodeWithText("Total time").assertExists()
    }
}
