/*
 * Runs the whole app in one Compose UI test, the way main() builds it: it wipes the profile,
 * points a LocalAccountService at the app's settings, calls start(), and hosts TordetiaNavHost in
 * a real ComposeWindow through a FrameWindowScope. The test clicks through onboarding until the
 * route is "home". It then checks the window's menu bar and waits for the seeded sample data so it
 * can take real ids. Next it navigates every route, checking the route and the window title each
 * time. Key chords go through the preview key handler wrapped around the host, and the test ends
 * by driving Edit menu undo and redo on a typed page.
 */
package com.tordetia.app.ui.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.focusable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.window.FrameWindowScope
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.tordetia.app.data.auth.LocalAccountService
import com.tordetia.app.ui.UiTestKit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/**
 * The app as main() builds it (a fresh home, start(), the nav host in a window), taken through
 * onboarding with a new account on the account-service stand-in, then every route and shortcut.
 */
@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @Test
    fun startOnboardAndOpenEveryRoute() = UiTestKit.mainHere {
        // The profile is wiped before start() so the app opens on the onboarding route the test
        // waits for.
        val app = UiTestKit.app
        // use closes the account service when the block ends, after the window has been disposed.
        LocalAccountService().use { accounts ->
            runBlocking {
                app.profile.wipeAll()
                accounts.pointAt(app.settings)
            }
            app.start()
            lateinit var window: ComposeWindow
            // ComposeWindow is a Swing frame, so it is built on the event dispatch thread;
            // invokeAndWait blocks until the lateinit is assigned, so the scope below never reads
            // it unset.
            javax.swing.SwingUtilities.invokeAndWait { window = ComposeWindow() }
            // The host gets this window through the scope, and the test later reads its jMenuBar
            // and title to see what the host put there.
            val scope = object : FrameWindowScope { override val window = window }
            // Assigned only when setContent first composes; reading it earlier throws
            // UninitializedPropertyAccessException.
            lateinit var nav: NavHostController
            // Attached to the focusable Box so that key input sent at the root reaches
            // onPreviewKeyEvent and WindowShortcuts.
            val focus = FocusRequester()
            runComposeUiTest {
                setContent {
                    UiTestKit.Screen {
                        // As the window does in main(): every key passes the shortcuts first.
                        Box(Modifier.onPreviewKeyEvent { WindowShortcuts.handle(it) }.focusRequester(focus).focusable()) {
                            nav = rememberNavController()
                            with(scope) { TordetiaNavHost(nav) }
                        }
                    }
                }
                // Reads on the UI thread once idle and returns the route pattern, not the
                // filled-in path: navigating to "notebook/abc" reports "notebook/{notebookId}".
                fun route() = runOnIdle { nav.currentBackStackEntry?.destination?.route }
                waitUntil(timeoutMillis = 10_000) { route() == "onboarding" }
                onNodeWithText("Get started").performClick()
                // Get started leaves Welcome, and these three clicks pass the three walkthrough
                // feature pages before the role step.
                repeat(3) { onNodeWithText("Next").performClick() }
                onNodeWithText("Your name").performTextInput("Ada")
                onNodeWithText("GCSE").performClick()
                onNodeWithText("Next").performClick()
                onNodeWithText("AQA").performClick()
                onNodeWithText("Next").performClick()
                onNodeWithText("Email").performTextInput("ada@example.com")
                onNodeWithText("Password").performTextInput("secret1")
                // onNode demands exactly one match, so the account step must show a single
                // toggleable node here.
                onNode(isToggleable()).performClick()
                // The text appears on more than one node, so onNodeWithText would fail; the last
                // match in tree order is clicked instead.
                onAllNodesWithText("Create account").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
                // Registration goes through the account service and sign-in, hence a longer wait
                // than for plain navigation.
                waitUntil(timeoutMillis = 15_000) { route() == "home" }
                // The window carries the app's menu bar.
                val bar = window.jMenuBar
                // Reads each menu's label in order from the Swing menu bar.
                assertEquals(listOf("File", "Edit", "View", "Help"), (0 until bar.menuCount).map { bar.getMenu(it).text })
                assertTrue(runBlocking { app.profile.profile.first().signedIn })

                // The samples are seeded once; every route opens from the nav host.
                val ids = runBlocking {
                    // Polls every 50 ms until seeding has written a notebook, and fails after 10
                    // s.
                    withTimeout(10_000) { while (app.database.notebookDao().count() == 0) delay(50) }
                    // Each first() takes the flow's current list and then its head, so this throws
                    // if the seeded notebook has no section, page or deck.
                    val notebook = app.database.notebookDao().getAll().first()
                    val section = app.repository.observeSections(notebook.id).first().first()
                    val page = app.repository.observePages(section.id).first().first()
                    val deck = app.flashcards.observeDecks().first().first()
                    listOf(notebook.id, section.id, page.id, deck.id)
                }
                // The list ends on "home", so the loop leaves the app on home.
                val routes = listOf(
                    "notebooks", "review", "progress", "notebook/${ids[0]}", "section/${ids[1]}",
                    "page/${ids[2]}", "typedoc/${ids[2]}", "search", "graph", "settings", "materials", "trash",
                    "analytics", "achievements", "study", "flashcards", "flashcards/${ids[3]}", "goals",
                    "style-gallery", "home",
                )
                for (r in routes) {
                    runOnIdle { nav.navigate(r) }
                    waitForIdle()
                    // Only the part before '/' is compared because route() gives the pattern:
                    // "page/{pageId}" and "page/42" both reduce to "page".
                    assertEquals(r.substringBefore('/'), route()!!.substringBefore('/'))
                    // The title is recomputed from the current route pattern and must match what
                    // the window shows.
                    assertEquals(com.tordetia.app.ui.shell.tordetiaWindowTitle(route()), window.title)
                }
                // Shortcuts: Ctrl+F search, Ctrl+, settings, Alt+Left back.
                runOnIdle { focus.requestFocus() }
                // CtrlLeft is held while F is pressed, sent from the first root node so the
                // preview handler on the Box sees it.
                onAllNodes(isRoot()).onFirst().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.F) } }
                waitUntil(timeoutMillis = 5_000) { route() == "search" }
                runOnIdle { focus.requestFocus() }
                onAllNodes(isRoot()).onFirst().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Comma) } }
                waitUntil(timeoutMillis = 5_000) { route() == "settings" }
                runOnIdle { focus.requestFocus() }
                // Alt+Left pops settings and lands on search, the entry pushed just before it.
                onAllNodes(isRoot()).onFirst().performKeyInput { withKeyDown(Key.AltLeft) { pressKey(Key.DirectionLeft) } }
                waitUntil(timeoutMillis = 5_000) { route() == "search" }
                // Ctrl+K opens the workspace launcher.
                runOnIdle { focus.requestFocus() }
                onAllNodes(isRoot()).onFirst().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.K) } }
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Explore connections between notes").fetchSemanticsNodes().isNotEmpty() }
                onAllNodes(isRoot()).onFirst().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.K) } }
                // Ctrl+N means "new notebook" on the notebooks route: the dialog creates one and opens it.
                runOnIdle { nav.navigate("notebooks") }
                waitForIdle()
                runOnIdle { focus.requestFocus() }
                onAllNodes(isRoot()).onFirst().performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.N) } }
                // The dialog's Create button appearing shows that Ctrl+N was handled on this
                // route.
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Create").fetchSemanticsNodes().isNotEmpty() }
                onNodeWithText("Name").performTextInput("Chemistry")
                onNodeWithText("Create").performClick()
                // Matched on the pattern, so the new notebook's id is not needed.
                waitUntil(timeoutMillis = 10_000) { route() == "notebook/{notebookId}" }
                assertTrue(runBlocking { app.database.notebookDao().getAll().any { it.name == "Chemistry" } })

                // Edit → Undo and Redo in the menu bar run the open page's own undo and redo.
                runOnIdle { nav.navigate("typedoc/${ids[2]}") }
                // The second node with a set-text action is taken as the document body.
                val doc = onAllNodes(hasSetTextAction())[1]
                // Throws if the node has no EditableText in its semantics.
                fun docText() = doc.fetchSemanticsNode().config[SemanticsProperties.EditableText].text
                // Waits until the seeded page's body has loaded before taking the baseline text.
                waitUntil(timeoutMillis = 10_000) { docText().isNotEmpty() }
                val before = docText()
                doc.performTextInput("Osmosis ")
                waitUntil(timeoutMillis = 5_000) { docText() != before }
                // Index 1 is Edit in the menu order asserted above; its items 0 and 1 are undo and
                // redo.
                val edit = window.jMenuBar.getMenu(1)
                // Clicked on the thread the screens compose on, as in the window.
                runOnIdle { edit.getItem(0).doClick(0) }
                // Undo must restore the baseline exactly; redo then must make it differ again.
                waitUntil(timeoutMillis = 5_000) { docText() == before }
                runOnIdle { edit.getItem(1).doClick(0) }
                waitUntil(timeoutMillis = 5_000) { docText() != before }
            }
            // The window is disposed on the event dispatch thread once the compose test has
            // finished.
            javax.swing.SwingUtilities.invokeAndWait { window.dispose() }
        }
    }
}
