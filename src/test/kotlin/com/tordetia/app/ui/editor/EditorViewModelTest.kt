/*
 * Exercises EditorViewModel directly on the shared test app's repositories, settings, AI provider
 * and memory, with no UI composed. Each test builds a page in a fresh notebook and section named
 * with a random suffix and waits until the view model reports isLoaded. It then acts on the view
 * model and polls the stored page through the repository until the background save lands.
 * Entitlements are built per editor with a usage callback fixed at 0 and a signed-in flag, so a
 * test can make an editor whose AI actions are refused. Tests that need the AI chain run inside
 * withModel, which keeps a model file of the catalogued size in place for the duration.
 */
package com.tordetia.app.ui.editor

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.tordetia.app.data.AiApplyMode
import com.tordetia.app.data.AttachmentStore
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.billing.Entitlements
import com.tordetia.app.data.billing.Meter
import com.tordetia.app.data.toPlainText
import com.tordetia.app.ink.InkPoint
import com.tordetia.app.ink.InkStroke
import com.tordetia.app.llm.LlmCatalog
import com.tordetia.app.platform.AppDirs
import com.tordetia.app.platform.PenAvailability
import com.tordetia.app.ui.UiTestKit
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The page editor's jobs through EditorViewModel on the app's own repositories and AI chain. */
class EditorViewModelTest {
    private val app get() = UiTestKit.app
    /**
     * Suffix for every title this instance makes; titles must be unique, and the database is
     * shared by all tests.
     */
    private val u = UUID.randomUUID().toString().take(6)
    private val repo get() = app.repository

    private suspend fun newPage(title: String, sectionId: String? = null): String {
        val section = sectionId ?: repo.createSection(repo.createNotebook("Book $u"), "Sec $u")
        return repo.createPage(section, title)
    }

    /**
     * Builds a new editor on each call; several tests open a second one on the same page to check
     * what it reads back.
     */
    private fun editor(pageId: String, signedIn: Boolean = true, pen: PenAvailability? = null) = EditorViewModel(
        repo = app.repository,
        settingsRepository = app.settings,
        aiProvider = app.aiProvider,
        memory = app.memory,
        pageId = pageId,
        appScope = app.applicationScope,
        pen = pen,
        entitlements = Entitlements(app.plans, app.usage, { 0 }, { signedIn }),
    )

    /** Polls [check], flushing snapshot writes the way a frame would, until it holds. */
    private suspend fun waitFor(what: String, check: suspend () -> Boolean) = UiTestKit.waitFor(check)

    /**
     * Returns only once the page has been read, so no test acts on an editor still loading.
     */
    private suspend fun loaded(pageId: String, pen: PenAvailability? = null, signedIn: Boolean = true) =
        editor(pageId, signedIn, pen).also { vm -> waitFor("load") { vm.isLoaded } }

    private suspend fun body(pageId: String) = repo.observePage(pageId).first()!!

    /**
     * AI actions used in the current period, from the shared usage store; tests compare
     * differences from a reading taken first, never absolute counts.
     */
    private suspend fun aiUsed() = app.usage.current().used(Meter.AI_ACTIONS)

    /** A model file the llama stand-in loads; the chain answers with the user turn. */
    private fun <T> withModel(block: suspend () -> T): T = runBlocking { UiTestKit.withScoutModel(block) }

    @Test
    fun typedDocumentFormatsUndoesAndAutosaves() = runBlocking {
        val id = newPage("Doc $u")
        val vm = loaded(id)
        vm.prepareDocument()
        vm.editDocument(TextFieldValue("Cells divide", TextRange(12)))
        // Same text, selection 0 to 5, so the three formats below apply to "Cells" only.
        vm.editDocument(TextFieldValue("Cells divide", TextRange(0, 5)))
        vm.formatDocument(DocFormat.Bold)
        vm.formatDocument(DocFormat.TextColor("#FF1457DF"))
        vm.formatDocument(DocFormat.Size(20f))
        assertEquals(DocStyleState(bold = true, colorHex = "#FF1457DF", fontSizeSp = 20f), vm.documentStyle)
        // Undo takes back only the last step, the size; redo then brings it again.
        vm.undo()
        assertEquals(null, vm.documentStyle.fontSizeSp)
        vm.redo()
        assertEquals(20f, vm.documentStyle.fontSizeSp)

        // Autosave writes it 600 ms after the last change; a new editor reads it back.
        waitFor("autosave") { CanvasBox.deserializeContent(body(id).body).boxes.any { it.spans.size == 2 } }
        val again = loaded(id)
        // Read back as one box whose spans split at the formatted range: a bold "Cells" and a
        // plain remainder.
        val spans = again.boxes.single().spans
        assertEquals("Cells divide", spans.toPlainText())
        assertTrue(spans.first().bold && spans.first().text == "Cells" && !spans.last().bold)
    }

    @Test
    fun titleRenameKeepsTitlesUnique() = runBlocking {
        val taken = "Alpha $u"
        newPage(taken)
        val id = newPage("Beta $u")
        val vm = loaded(id)
        // A title another page already holds; the save refuses it, posts a message, and leaves the
        // stored title as it was.
        vm.onTitleChange(taken)
        // join waits for the save job, so the stored title can be read straight after.
        vm.saveNow().join()
        assertTrue(vm.messageEvents.first().contains("already exists"))
        assertEquals("Beta $u", body(id).title)
        vm.onTitleChange("Gamma $u")
        vm.saveNow().join()
        assertEquals("Gamma $u", body(id).title)
    }

    @Test
    fun tagsAreAddedAndRemoved() = runBlocking {
        val id = newPage("Tags $u")
        val vm = loaded(id)
        vm.addTag("Biology")
        // The next tag is added to the tags the editor has seen.
        waitFor("first tag") { vm.page.value?.tags == "biology" }
        // The "#" and capital letter are dropped, as the expected "exam" shows, matching how
        // "Biology" became "biology".
        vm.addTag("#Exam")
        waitFor("tags") { vm.pageTags.value == listOf("biology", "exam") }
        vm.removeTag("biology")
        // Tags are stored as one string, so with one tag left it is just "exam".
        waitFor("removed") { body(id).tags == "exam" }
    }

    @Test
    fun linkSuggestionsAndLinkTapMakeThePageAndBacklink() = runBlocking {
        val target = "Cell biology $u"
        val id = newPage("Notes $u")
        newPage(target)
        val vm = loaded(id)
        // Titles reach the editor in the background, so suggestions are polled until the other
        // page's title is among them.
        waitFor("titles") { vm.linkSuggestions("Cell biology").contains(target) }
        vm.prepareDocument()
        // Caret at 15, the end of the text, inside an open "[[" with "Cell bio" typed after it.
        vm.editDocument(TextFieldValue("Read [[Cell bio", TextRange(15)))
        assertEquals("Cell bio", vm.linkQuery())
        assertEquals(target, vm.linkSuggestions("Cell bio").first())
        // Replaces the partial query with the full title and closes the brackets.
        vm.applyLinkSuggestion(target)
        assertEquals("Read [[$target]]", vm.documentSpans.toPlainText())

        val newTitle = "Mitosis $u"
        val text = "Read [[$target]] then [[$newTitle]]"
        vm.editDocument(TextFieldValue(text, TextRange(text.length)))
        // The autosave lands first, so none is left in flight to relink the page while the tap makes it.
        waitFor("saved") { newTitle in body(id).body }
        // A link to a title with no page yet: the tap makes that page and emits its id on
        // navigateToPage.
        vm.onLinkTap(newTitle)
        val created = withTimeout(10_000) { vm.navigateToPage.first() }
        assertEquals(newTitle, body(created).title)
        // The new page's backlinks hold exactly the page that links to it.
        waitFor("backlink") { repo.observeBacklinks(created).first().map { it.id } == listOf(id) }
    }

    @Test
    fun siblingPagesReorderPinAndDelete() = runBlocking {
        val id = newPage("Drawer $u")
        val section = body(id).sectionId
        val vm = loaded(id)
        val made = mutableListOf<String>()
        // join waits for each creation, so the second one sees the first's title and gets the " 2"
        // suffix.
        vm.createSiblingPage("Untitled $u") { made += it }.join()
        vm.createSiblingPage("Untitled $u") { made += it }.join()
        assertEquals(listOf("Untitled $u", "Untitled $u 2"), made.map { body(it).title })
        val order = listOf(made[1], made[0], id)
        // The order is given as page ids; the section's page list is polled until it reads back in
        // that order.
        vm.reorderPages(order)
        waitFor("reorder") { repo.observePages(section).first().map { it.id } == order }

        vm.togglePinned()
        waitFor("pinned") { body(id).isPinned }
        var deleted = false
        vm.deletePage { deleted = true }
        waitFor("deleted") { deleted }
        // The row is still found through the DAO, with deletedAt set.
        assertTrue(app.database.pageDao().getById(id)!!.deletedAt != null)
    }

    @Test
    fun attachedFileBecomesAnEmbedBox() = runBlocking {
        val id = newPage("Attach $u")
        val vm = loaded(id)
        // A small file with a PDF header in its own temp directory; AttachmentStore.copy copies it
        // for this page and returns the placement used for the embed box.
        val source = File(Files.createTempDirectory("src").toFile(), "lab-sheet.pdf").apply { writeText("%PDF-1.4") }
        val placement = AttachmentStore.copy(source, id)!!
        vm.addEmbedBox(placement)
        waitFor("saved") { CanvasBox.deserializeContent(body(id).body).boxes.any { it.embed?.name == "lab-sheet.pdf" } }
        // The copied file is still in place after the save.
        assertTrue(File(placement.filePath).isFile)
    }

    @Test
    fun wholeNoteAndSelectionFollowUpsSpendAnAiActionAndRefundWhenNothingAnswers() = withModel {
        val id = newPage("Study $u")
        val vm = loaded(id)
        vm.prepareDocument()
        // Two paragraphs, so the note has some length for the follow-ups to work on.
        val text = "Plants make their own food in the leaves using light.\n\nWater and carbon dioxide become sugar and oxygen there."
        vm.editDocument(TextFieldValue(text, TextRange(text.length)))
        val before = aiUsed()
        vm.runFollowUpOnWholeNote(FollowUpKind.SUMMARISE)
        waitFor("summary") { vm.followUpBusy == null && vm.studyReport != null }
        assertEquals(FollowUpKind.SUMMARISE, vm.studyReport!!.kind)
        // One AI action spent for the whole-note follow-up.
        assertEquals(before + 1, aiUsed())
        // A summary's bullets after a leading corrections block are the note, not corrections.
        val summary = "- **Leaves** make food.\n- **Light** powers it."
        // StudyEdit.parse skips a leading "Corrections: none" block; what follows is the reply,
        // with no corrections and true as its third field.
        assertEquals(StudyEdit.Reply(summary, emptyList(), true), StudyEdit.parse("Corrections: none\n\n$summary"))

        vm.dismissStudyReport()
        // Selects the first 20 characters for the selection follow-up.
        vm.editDocument(TextFieldValue(vm.documentSpans.toPlainText(), TextRange(0, 20)))
        vm.runFollowUpOnSelection(FollowUpKind.SIMPLIFY)
        waitFor("simplify") { vm.followUpBusy == null && vm.studyReport != null }
        // A second action for the selection follow-up.
        assertEquals(before + 2, aiUsed())

        // With on-device AI switched off nothing answers, so the action is handed back.
        app.llm.storeSetEnabled(false)
        try {
            vm.runFollowUpOnWholeNote(FollowUpKind.EXPAND)
            // The refusal message arrives before the busy flag clears, so it is awaited first, for
            // up to 20 s.
            assertTrue(withTimeout(20_000) { vm.messageEvents.first() }.startsWith("On-device AI is turned off"))
            waitFor("idle") { vm.followUpBusy == null }
            // Still two above the start: the EXPAND action was handed back.
            assertEquals(before + 2, aiUsed())
        } finally {
            app.llm.storeSetEnabled(true)
        }
    }

    @Test
    fun chatAnswersInsertsClearsAndStopsWhenActionsAreRefused() = withModel {
        val id = newPage("Chat $u")
        val vm = loaded(id)
        // Padded with spaces; the stored question comes back trimmed.
        vm.sendChat("  What is osmosis?  ")
        waitFor("answer") { !vm.chatBusy && vm.chatMessages.value.size == 2 }
        val (question, answer) = vm.chatMessages.value
        assertEquals(ChatMessage(true, "What is osmosis?"), question)
        assertFalse(answer.fromUser)
        // The check only needs the question to appear inside the answer.
        assertTrue(answer.text.contains("What is osmosis?"))
        vm.insertChatText(answer.text)
        // Inserting into an empty page makes a single box holding that text.
        assertEquals(answer.text, vm.boxes.single().spans.toPlainText())
        vm.clearChat()
        assertTrue(vm.chatMessages.value.isEmpty())

        // A second editor on the same page whose entitlements report signed out; its chat still
        // ends with two messages, the second a refusal.
        val refused = loaded(id, signedIn = false)
        refused.sendChat("Again?")
        waitFor("refusal") { refused.chatMessages.value.size == 2 }
        assertTrue(refused.chatMessages.value.last().text.startsWith("This week's AI actions are used up"))
    }

    @Test
    fun autoLinkAsksTheChainAndAppliesTheLinkedText() = withModel {
        val id = newPage("Linking $u")
        newPage("Osmosis $u")
        val vm = loaded(id)
        vm.prepareDocument()
        vm.editDocument(TextFieldValue("Osmosis $u moves water", TextRange(0)))
        val before = aiUsed()
        vm.autoLink()
        // Waits until the state is neither Loading nor Idle, whichever result that is.
        waitFor("auto-link") { vm.autoLinkState.value !is AutoLinkState.Loading && vm.autoLinkState.value != AutoLinkState.Idle }
        // The stand-in hands the text back unchanged, so there is nothing new to link.
        assertEquals(AutoLinkState.Error("Couldn't find any good link targets in the text."), vm.autoLinkState.value)
        // Even a result with nothing to link spends an action.
        assertEquals(before + 1, aiUsed())
        // An attached file is not text to link: it stays on the page.
        val source = File(Files.createTempDirectory("src").toFile(), "osmosis.pdf").apply { writeText("%PDF-1.4") }
        vm.addEmbedBox(AttachmentStore.copy(source, id)!!)
        // Takes the linked text as given, returns the state to Idle and saves; the embed box added
        // just before must survive this.
        vm.applyAutoLink("[[Osmosis $u]] moves water")
        assertEquals(AutoLinkState.Idle, vm.autoLinkState.value)
        waitFor("saved") { "[[Osmosis $u]] moves water" in body(id).body }
        // Only the embed box has a name, so the list shows the attached file is still on the page.
        assertEquals(listOf("osmosis.pdf"), CanvasBox.deserializeContent(body(id).body).boxes.mapNotNull { it.embed?.name })
    }

    @Test
    fun quietRewriteKeepsLinks() = withModel {
        val id = newPage("Quiet $u")
        val vm = loaded(id)
        // Both modes are set before the text is entered and the quiet rewrite is asked for.
        vm.changeAiApplyMode(AiApplyMode.AUTO)
        vm.changeWritingMode(WritingMode.TYPE_AI)
        vm.prepareDocument()
        // One paragraph holding an inline maths fraction and a wiki link, both of which the
        // rewrite must handle.
        val text = "Half of [[Fractions $u]] is \\(\\frac{1}{2}\\) of the whole"
        vm.editDocument(TextFieldValue(text, TextRange(text.length)))
        vm.autoElevateQuietly()
        // The plain-maths rewrite comes back with its link, so it replaces the paragraph.
        waitFor("rewrite") { vm.documentSpans.toPlainText() == "Half of [[Fractions $u]] is 1/2 of the whole" }
    }

    @Test
    fun writeModeNeedsAPenOrInk() = runBlocking {
        val id = newPage("Ink $u")
        // A PenAvailability on the app's own settings and scope, so the write-mode check has
        // something to consult.
        val pen = PenAvailability(app.settings, app.applicationScope)
        val vm = loaded(id, pen = pen)
        // Mode saves run in the background; let each land (the load's own write-back first)
        // before the next is made.
        waitFor("mode stored") { WritingMode.fromStorage(body(id).writingMode) != null }
        vm.changeWritingMode(WritingMode.TYPE_RAW)
        waitFor("typing mode saved") { body(id).writingMode == WritingMode.TYPE_RAW.name }
        // Refused without ink: the mode stays TYPE_RAW.
        vm.changeWritingMode(WritingMode.HANDWRITE_RAW)
        assertEquals(WritingMode.TYPE_RAW, vm.writingMode)
        // A two-point stroke gives the page ink, and the same switch is then taken.
        vm.addInkStroke(InkStroke(listOf(InkPoint(10f, 10f, 0L), InkPoint(20f, 30f, 5L))))
        vm.changeWritingMode(WritingMode.HANDWRITE_RAW)
        assertEquals(WritingMode.HANDWRITE_RAW, vm.writingMode)
        // Polls the stored mode every 20 ms until it matches, failing after 10 s.
        assertEquals(WritingMode.HANDWRITE_RAW.name, withTimeout(10_000) {
            var stored = ""
            while (stored != WritingMode.HANDWRITE_RAW.name) { stored = body(id).writingMode; delay(20) }
            stored
        })
    }
}
