package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.MouseInjectionScope
import androidx.compose.ui.test.click
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.dragAndDrop
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.withKeyDown
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.Appearance
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.MinimizedShape
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.toPlainText
import com.tordetia.app.ink.InkPoint
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.ui.UiTestKit
import com.tordetia.app.ui.editor.EditorScreen
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.ui.theme.TordetiaTheme
import com.tordetia.app.util.ConnectorGeometry
import java.awt.Robot
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.nio.file.Files
import java.util.UUID
import javax.swing.SwingUtilities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The freeform canvas page driven by mouse and touch through FreeformCanvas on a real EditorViewModel. */
@OptIn(ExperimentalTestApi::class)
class FreeformCanvasTest {
    companion object {
        init {
            if (System.getProperty("tordetia.home") == null) {
                System.setProperty("tordetia.home", Files.createTempDirectory("tordetia-canvas").toString())
            }
        }

        val app by lazy { TordetiaApp(autoDownloadModels = false) }
    }

    private val u = UUID.randomUUID().toString().take(6)
    private val repo get() = app.repository

    private fun waitFor(check: suspend () -> Boolean) = runBlocking {
        com.tordetia.app.ui.UiTestKit.waitFor(check)
    }

    /** A loaded editor on a new page. */
    private fun editor(pageId: String? = null): EditorViewModel {
        val id = pageId ?: runBlocking {
            repo.createPage(repo.createSection(repo.createNotebook("Book $u"), "Sec $u"), "Canvas $u")
        }
        return EditorViewModel(
            app.repository, app.settings, app.aiProvider, app.memory, id, app.applicationScope, null, app.entitlements,
        ).also { vm -> waitFor { vm.isLoaded } }
    }

    private fun ComposeUiTest.show(vm: EditorViewModel) {
        setContent { TordetiaTheme(Appearance.LIGHT) { Box(Modifier.fillMaxSize().testTag("host")) { FreeformCanvas(vm) } } }
        waitForIdle()
    }

    /** Screen position of a world point under the current camera. */
    private fun EditorViewModel.screen(x: Float, y: Float) = camera.value.toScreen(Offset(x, y))

    private fun ComposeUiTest.mouse(block: MouseInjectionScope.() -> Unit) {
        onNodeWithTag("host").performMouseInput(block)
        waitForIdle()
        // Lets the gesture's tap windows run out before the next input.
        mainClock.advanceTimeBy(400)
    }

    @Test
    fun doubleClickAddsALinedBoxThatTakesTextOpensItsLinkAndIsReadBack() = runComposeUiTest {
        val vm = editor()
        vm.changeWritingMode(WritingMode.TYPE_RAW)
        show(vm)
        mouse { doubleClick(vm.screen(300f, 200f)) }
        val box = vm.boxes.single()
        // Type mode: a page-wide box at the margin, on the tapped line.
        assertEquals(listOf(36f, 176f, 768f), listOf(box.x, box.y, box.width))
        val target = "Osmosis $u"
        onNode(hasSetTextAction()).performTextInput("See [[$target]]")
        waitForIdle()
        assertEquals("See [[$target]]", vm.boxes.single().spans.toPlainText())

        // A click away from the box clears focus; a click on the link then opens it.
        mouse { click(vm.screen(300f, 600f)) }
        val layout = mutableListOf<TextLayoutResult>()
        onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        val glyph = layout.single().getBoundingBox(10).center
        mouse { click(vm.screen(box.x + 8f + glyph.x, box.y + glyph.y)) }
        val opened = runBlocking { withTimeout(10_000) { vm.navigateToPage.first() } }
        assertEquals(target, runBlocking { repo.observePage(opened).first()!!.title })

        // Saved and read back by an editor opened on the page again.
        waitFor { CanvasBox.deserializeContent(repo.observePage(vm.pageId).first()!!.body).boxes.size == 1 }
        assertEquals("See [[$target]]", editor(vm.pageId).boxes.single().spans.toPlainText())
    }

    @Test
    fun boxesMoveWithGuidesAndSnapResizeConnectDeleteTheLineAndTheMinimapRecentres() = runComposeUiTest {
        val vm = editor()
        vm.changeWritingMode(WritingMode.TYPE_RAW)
        val a = vm.addBox(40f, 40f, 200f, 80f)
        val b = vm.addBox(400f, 300f, 200f, 80f)
        show(vm)
        fun box(id: String) = vm.boxes.first { it.id == id }

        // The "+" strip under a box drags it; near another box's edge it aligns, on release it snaps.
        val strip = vm.screen(140f, 120f).let { it.copy(y = it.y + 18f) }
        val grab = vm.camera.value.toWorld(strip) - Offset(40f, 40f)
        mouse { moveTo(strip); press() }
        mouse { moveTo(vm.screen(403f + grab.x, 203f + grab.y)) }
        assertEquals(400f, vm.alignGuides?.x)
        mouse { release() }
        assertEquals(listOf(400f, 200f), box(a).let { listOf(it.x, it.y) })
        assertEquals(null, vm.alignGuides)

        // A click focuses the box; its corner handle then resizes it.
        mouse { click(vm.screen(500f, 240f)) }
        mouse { moveTo(vm.screen(594f, 274f)); press() }
        mouse { moveTo(vm.screen(660f, 290f)) }
        mouse { release() }
        assertEquals(260f, box(a).width, 0.5f)
        assertEquals(90f, box(a).height, 0.5f)
        // The box's frame (its text field) takes the new height, not just its text's.
        assertEquals(90, onAllNodes(hasSetTextAction())[0].fetchSemanticsNode().size.height)

        // A drag from the edge band of one box to another connects them.
        mouse { exit() }
        onNodeWithTag("host").performTouchInput { swipe(vm.screen(450f, 286f), vm.screen(500f, 340f), 600) }
        waitForIdle()
        mainClock.advanceTimeBy(400)
        val line = vm.connectors.single()
        assertEquals(a to b, line.fromBoxId to line.toBoxId)
        // A tap on the line where it leaves the box selects it; "Delete line" removes it.
        val end = ConnectorGeometry.endpoints(box(a), box(b)).first
        onNodeWithTag("host").performTouchInput { click(vm.screen(end.x, end.y - 4f)) }
        waitForIdle()
        mainClock.advanceTimeBy(400)
        assertEquals(line.id, vm.selectedConnectorId)
        onNodeWithText("Delete line").performScrollTo().performClick()
        waitForIdle()
        assertTrue(vm.connectors.isEmpty())

        // A click on the minimap brings the world point under it to the middle of the view.
        val map = onNodeWithContentDescription("Page overview. Click a spot to move the view there.")
        val size = map.fetchSemanticsNode().size
        val (minX, minY) = vm.boxes.minOf { it.x } - 32f to vm.boxes.minOf { it.y } - 32f
        val fit = minOf(size.width / (vm.boxes.maxOf { it.x + it.width } + 32f - minX), size.height / (vm.boxes.maxOf { it.y + it.height } + 32f - minY))
        map.performClick()
        waitForIdle()
        val view = onNodeWithTag("host").fetchSemanticsNode().size
        val middle = vm.camera.value.toWorld(Offset(view.width / 2f, view.height / 2f))
        assertEquals(minX + size.width / 2f / fit, middle.x, 0.5f)
        assertEquals(minY + size.height / 2f / fit, middle.y, 0.5f)
    }

    @Test
    fun mouseInkIsDrawnAndErasedAndTheViewPansZoomsAndRecenters() = runComposeUiTest {
        val vm = editor()
        vm.changeWritingMode(WritingMode.HANDWRITE_RAW)
        show(vm)
        val fitted = vm.camera.value

        mouse { dragAndDrop(vm.screen(100f, 500f), vm.screen(300f, 500f)) }
        val stroke = vm.inkStrokes.single()
        assertTrue(stroke.points.size > 2 && stroke.points.all { it.y in 499f..501f })
        vm.selectInkTool(EditorViewModel.InkTool.ERASER)
        mouse { dragAndDrop(vm.screen(200f, 450f), vm.screen(200f, 550f)) }
        assertTrue(vm.inkStrokes.isEmpty())
        // Back to the pen, the eraser's ring goes.
        vm.selectInkTool(EditorViewModel.InkTool.PEN)
        assertEquals(null, vm.eraserCursor)

        onNodeWithContentDescription("Pan left").performClick()
        waitForIdle()
        assertEquals(fitted.offsetX + 160f, vm.camera.value.offsetX)
        onNodeWithContentDescription("Zoom in").performClick()
        waitForIdle()
        assertEquals(fitted.scale * 1.25f, vm.camera.value.scale, 0.0001f)
        // The wheel pans; with Ctrl held it zooms at the cursor.
        val before = vm.camera.value
        mouse { moveTo(center); scroll(30f) }
        assertEquals(before.offsetY - 30f, vm.camera.value.offsetY)
        onNodeWithTag("host").performKeyInput { keyDown(Key.CtrlLeft) }
        mouse { scroll(-1f) }
        onNodeWithTag("host").performKeyInput { keyUp(Key.CtrlLeft) }
        assertEquals(before.scale * 1.12f, vm.camera.value.scale, 0.0001f)
        onNodeWithContentDescription("Recenter on notes").performClick()
        waitForIdle()
        assertEquals(fitted, vm.camera.value)
    }

    @Test
    fun aSelectionMakesAPageAndTheBoxMinimizesToAShapeExpandsAndDuplicates() = runComposeUiTest {
        val vm = editor()
        vm.changeWritingMode(WritingMode.TYPE_RAW)
        val a = vm.addBox(40f, 40f, 300f, 80f)
        val title = "Cells$u"
        vm.updateBoxSpans(a, listOf(TextSpan("Plan $title now")))
        show(vm)
        mouse { click(vm.screen(190f, 80f)) }
        // Selected right to left with Shift+Ctrl+Left.
        onNode(hasSetTextAction()).performTextInputSelection(TextRange(5 + title.length))
        onNode(hasSetTextAction()).performKeyInput { withKeyDown(Key.ShiftLeft) { withKeyDown(Key.CtrlLeft) { pressKey(Key.DirectionLeft) } } }
        waitForIdle()
        onNodeWithText("Make page").performScrollTo().performClick()
        val made = runBlocking { withTimeout(10_000) { vm.navigateToPage.first() } }
        assertEquals(title, runBlocking { repo.observePage(made).first()!!.title })
        waitFor { vm.boxes.single().spans.toPlainText() == "Plan  now" }

        onNodeWithText("Minimize").performClick()
        waitForIdle()
        assertTrue(vm.boxes.single().minimized)
        // A click on the minimized box opens its panel: a shape choice and Expand.
        mouse { click(vm.screen(72f, 72f)) }
        onNodeWithContentDescription("Circle when collapsed").performClick()
        waitForIdle()
        assertEquals(MinimizedShape.CIRCLE, vm.boxes.single().minimizedShape)
        onNodeWithText("Expand").performClick()
        waitForIdle()
        assertEquals(listOf(false, 300f), vm.boxes.single().let { listOf(it.minimized, it.width) })

        onNodeWithText("Duplicate").performScrollTo().performClick()
        waitForIdle()
        assertEquals(listOf(40f, 368f), vm.boxes.map { it.x })
    }

    @Test
    fun theFormatBarStylesASelectionEitherWayTypingKeepsItAndCtrlZTakesBackABoldAndAStroke() = UiTestKit.mainHere { runComposeUiTest {
        val vm = editor()
        vm.changeWritingMode(WritingMode.TYPE_RAW)
        vm.updateBoxSpans(vm.addBox(40f, 40f, 500f, 80f), listOf(TextSpan("Magma cools below ground deep")))
        setContent {
            UiTestKit.Screen {
                val nav = rememberNavController()
                NavHost(nav, "editor") { composable("editor") { EditorScreen(nav, vm.pageId, vm) } }
            }
        }
        waitForIdle()
        fun styleOf(word: String) = vm.boxes.single().spans.firstOrNull { it.text == word }
        val field = onNodeWithTag("editor_textbox")
        field.performMouseInput { click(center) }
        waitForIdle()
        val text = onNode(hasSetTextAction() and hasText("deep", substring = true))
        // Whether the box shows bold text in [start, end).
        fun shownBold(start: Int, end: Int) = text.fetchSemanticsNode().config[SemanticsProperties.EditableText]
            .spanStyles.any { it.start < end && it.end > start && it.item.fontWeight == FontWeight.Bold }
        // "Magma" selected forwards, then "deep" backwards; each takes the bar's style.
        text.run {
            performTextInputSelection(TextRange(0))
            performKeyInput { withKeyDown(Key.ShiftLeft) { withKeyDown(Key.CtrlLeft) { pressKey(Key.DirectionRight) } } }
            // The bold is a step of its own in the page's history.
            Thread.sleep(1_100)
            onNodeWithContentDescription("Bold").performClick()
            waitForIdle()
            assertEquals(true, styleOf("Magma")?.bold)
            // Ctrl+Z takes the bold back in the box as well as in storage, and Ctrl+Y brings it again.
            performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
            waitForIdle()
            assertEquals(listOf(false, false), listOf(vm.boxes.single().spans.any { it.bold }, shownBold(0, 5)))
            performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Y) } }
            waitForIdle()
            assertEquals(listOf(true, true), listOf(styleOf("Magma")?.bold, shownBold(0, 5)))
            performKeyInput { pressKey(Key.MoveEnd); withKeyDown(Key.ShiftLeft) { withKeyDown(Key.CtrlLeft) { pressKey(Key.DirectionLeft) } } }
            onNodeWithContentDescription("Italic").performClick()
            waitForIdle()
            // "Magma" selected backwards lights Bold in the bar.
            performTextInputSelection(TextRange(5))
            performKeyInput { withKeyDown(Key.ShiftLeft) { withKeyDown(Key.CtrlLeft) { pressKey(Key.DirectionLeft) } } }
            waitForIdle()
            assertTrue(vm.getActiveFormatting().bold)
            // A letter typed inside the bold word is bold, and Backspace keeps the styles; no run
            // takes the theme's text colour.
            performTextInputSelection(TextRange(3))
            performTextInput("x")
            waitForIdle()
            assertEquals(true, styleOf("Magxma")?.bold)
            performKeyInput { pressKey(Key.Backspace) }
            waitForIdle()
        }
        assertEquals(true, styleOf("Magma")?.bold)
        assertEquals(true, styleOf("deep")?.italic)
        assertTrue(shownBold(0, 5) && vm.boxes.single().spans.all { it.colorHex == null })

        // Writing: a stroke, then Ctrl+Z on the canvas takes it back and Ctrl+Y brings it again.
        vm.changeWritingMode(WritingMode.HANDWRITE_RAW)
        waitForIdle()
        val canvas = onNodeWithTag("canvas_ink_layer")
        canvas.performMouseInput { dragAndDrop(Offset(100f, 150f), Offset(300f, 150f)) }
        waitForIdle()
        assertEquals(1, vm.inkStrokes.size)
        canvas.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) } }
        waitForIdle()
        assertTrue(vm.inkStrokes.isEmpty())
        canvas.performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.Y) } }
        waitForIdle()
        assertEquals(1, vm.inkStrokes.size)
    } }

    @Test
    fun openingAPageWhoseBoxMeasuresTallerSavesNothing() = runComposeUiTest {
        val id = runBlocking {
            repo.createPage(repo.createSection(repo.createNotebook("Book $u"), "Sec $u"), "Tall $u").also { id ->
                val long = "Cells divide by mitosis into two identical daughter cells. ".repeat(6)
                repo.savePage(id, "Tall $u", CanvasBox.serialize(listOf(CanvasBox(spans = listOf(TextSpan(long)))), emptyList(), emptyList()))
            }
        }
        val stored = runBlocking { repo.observePage(id).first()!! }
        val vm = editor(id)
        show(vm)
        // The text box measures taller than the stored 56, and that is no edit.
        waitFor { vm.boxes.single().height > 56f }
        Thread.sleep(1_500)
        assertEquals(stored.updatedAt, runBlocking { repo.observePage(id).first()!!.updatedAt })
    }

    /** In a real window: Space+drag pans and types nothing, wherever the keyboard focus is. */
    @Test
    fun spaceDragPansWithoutTypingOrInkAndAClickGivesTheFocusedBoxItsKeysBack() {
        val vm = editor()
        vm.changeWritingMode(WritingMode.TYPE_RAW)
        vm.addBox(40f, 40f, 300f, 80f)
        lateinit var window: ComposeWindow
        SwingUtilities.invokeAndWait {
            window = ComposeWindow().apply {
                setContent {
                    TordetiaTheme(Appearance.LIGHT) {
                        Box(Modifier.fillMaxSize()) {
                            FreeformCanvas(vm)
                            // A toolbar control, which takes the keyboard focus when clicked.
                            Button(onClick = {}, modifier = Modifier.align(Alignment.BottomStart)) { Text("Bold") }
                        }
                    }
                }
                setBounds(0, 0, 900, 700)
                isVisible = true
            }
        }
        try {
            waitFor { vm.viewportWidth > 0f }
            val robot = Robot().apply { autoDelay = 30 }
            val origin = window.contentPane.locationOnScreen
            fun press(p: Offset) = robot.run { mouseMove(origin.x + p.x.toInt(), origin.y + p.y.toInt()); mousePress(InputEvent.BUTTON1_DOWN_MASK) }
            fun click(p: Offset) { press(p); robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK); Thread.sleep(400) }
            fun type(key: Int) { robot.keyPress(key); robot.keyRelease(key) }
            fun text() = vm.boxes.single().spans.toPlainText()
            val bold = Offset(40f, window.contentPane.height - 20f)
            fun spaceDrag(): Offset {
                val before = vm.camera.value
                val from = vm.screen(600f, 500f)
                robot.keyPress(KeyEvent.VK_SPACE)
                // Long enough for the key to repeat.
                Thread.sleep(800)
                press(from)
                for (i in 1..5) robot.mouseMove(origin.x + from.x.toInt() - 20 * i, origin.y + from.y.toInt() - 16 * i)
                robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK)
                robot.keyRelease(KeyEvent.VK_SPACE)
                Thread.sleep(400)
                return Offset(vm.camera.value.offsetX - before.offsetX, vm.camera.value.offsetY - before.offsetY)
            }

            click(vm.screen(190f, 80f))
            type(KeyEvent.VK_A)
            waitFor { text() == "a" }
            // After a toolbar control took the keys, a click inside the focused box gives them back.
            click(bold)
            click(vm.screen(190f, 80f))
            type(KeyEvent.VK_B)
            waitFor { text() == "ab" }
            // A held Space pans, and the space it typed into the box is taken back out.
            assertEquals(Offset(-100f, -80f), spaceDrag())
            waitFor { text() == "ab" }
            type(KeyEvent.VK_SPACE)
            type(KeyEvent.VK_C)
            waitFor { text() == "ab c" }

            // Writing, with a toolbar control holding the keys: Space+drag pans and draws no ink.
            vm.addInkStroke(InkStroke(listOf(InkPoint(700f, 40f, 0L), InkPoint(720f, 60f, 5L))))
            vm.changeWritingMode(WritingMode.HANDWRITE_RAW)
            click(bold)
            assertEquals(Offset(-100f, -80f), spaceDrag())
            assertEquals(1, vm.inkStrokes.size)
        } finally {
            SwingUtilities.invokeAndWait { window.dispose() }
        }
    }
}
