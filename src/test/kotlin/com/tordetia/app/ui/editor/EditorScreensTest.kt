/*
 * Drives the canvas editor screen and the typed-document screen, each through a one-route nav host
 * inside the kit's screen wrapper, with the main dispatcher set by mainHere. Each test makes its
 * own notebook, section and page named with a six-character random suffix, so tests sharing the
 * app's database do not collide. Checks go through the repository and settings as well as the
 * semantics tree: the pin and recent-opens entry after opening, the thumbnail strip's wheel
 * scrolling, typed text reaching storage, and the side chat's message count.
 */
package com.tordetia.app.ui.editor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.toPlainText
import com.tordetia.app.ui.UiTestKit
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/** The two page screens as the nav host shows them. */
@OptIn(ExperimentalTestApi::class)
class EditorScreensTest {
    private val app get() = UiTestKit.app
    /**
     * One random suffix for every name this instance creates, so lookups by text find only this
     * test's nodes.
     */
    private val u = UUID.randomUUID().toString().take(6)

    private fun newPage(title: String): String = runBlocking {
        app.repository.createPage(app.repository.createSection(app.repository.createNotebook("Screens $u"), "S $u"), title)
    }

    /**
     * Reads the stored page once; the non-null assertion fails the check outright if the page is
     * missing.
     */
    private fun page(id: String) = runBlocking { app.repository.observePage(id).first()!! }

    @Test
    fun canvasPageShowsItsTitleAndPins() = UiTestKit.mainHere { runComposeUiTest {
        val id = newPage("Lab $u")
        setContent {
            UiTestKit.Screen {
                val nav = rememberNavController()
                NavHost(nav, "editor") { composable("editor") { EditorScreen(nav, id) } }
            }
        }
        // The page loads in the background, so its title is awaited before any control is touched.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Lab $u").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("Pin page").performClick()
        waitUntil(timeoutMillis = 20_000) { page(id).isPinned }
        // The open is recorded for Home's "Jump back in".
        waitUntil(timeoutMillis = 20_000) { runBlocking { app.settings.recentOpens.first() }.firstOrNull()?.id == id }

        // Three quick wheel notches over the thumbnail strip move it three notches' distance.
        val section = page(id).sectionId
        // Eight more pages in the same section give the strip enough thumbnails to scroll.
        runBlocking { repeat(8) { app.repository.createPage(section, "P$it $u") } }
        onNodeWithContentDescription("Pages in this section").performClick()
        onNodeWithText("Thumbnails").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("P2 $u").fetchSemanticsNodes().isNotEmpty() }
        // A lambda, so each call reads the thumbnail's bounds afresh.
        val left = { onNodeWithText("P2 $u").fetchSemanticsNode().boundsInRoot.left }
        val before = left()
        onNodeWithText("P0 $u").performMouseInput { moveTo(center); repeat(3) { scroll(1f) } }
        waitForIdle()
        // Three notches of 96 dp each; at density 2, for example, that is 576 px, checked to
        // within one pixel.
        assertEquals(with(density) { 3 * 96.dp.toPx() }, before - left(), 1f)
    } }

    @Test
    fun typedDocumentTakesTypingAndSavesIt() = UiTestKit.mainHere { runComposeUiTest {
        val id = newPage("Essay $u")
        // Built here and handed to the screen, so the test can wait on isLoaded and call sendChat
        // on the same instance the screen shows.
        val vm = EditorViewModel(
            app.repository, app.settings, app.aiProvider, app.memory, id, app.applicationScope, app.pen, app.entitlements,
        )
        setContent {
            UiTestKit.Screen {
                val nav = rememberNavController()
                NavHost(nav, "doc") { composable("doc") { TypeDocumentScreen(nav, id, vm) } }
            }
        }
        // Typing before the page has loaded is kept but only saved with the next change.
        waitUntil(timeoutMillis = 20_000) { vm.isLoaded }
        // The title field comes first, the document field under it.
        onAllNodes(hasSetTextAction())[1].performTextInput("Rivers carve valleys")
        waitUntil(timeoutMillis = 20_000) {
            CanvasBox.deserializeContent(page(id).body).boxes.any { it.spans.toPlainText() == "Rivers carve valleys" }
        }
        // The side chat shows a question asked twice, and its answers, as four messages.
        onNodeWithText("Chat").performClick()
        repeat(2) {
            // Sent on idle so it does not run during a recomposition; the wait then expects two
            // messages per round, 2 after the first and 4 after the second.
            runOnIdle { vm.sendChat("Why?") }
            waitUntil(timeoutMillis = 20_000) { !vm.chatBusy && vm.chatMessages.value.size == 2 * (it + 1) }
        }
        waitForIdle()
        // Each ask adds its own question node, so the repeated question appears twice.
        assertEquals(2, onAllNodesWithText("Why?").fetchSemanticsNodes().size)
    } }
}
