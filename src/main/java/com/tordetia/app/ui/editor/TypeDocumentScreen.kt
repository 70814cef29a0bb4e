/*
 * Shows one page as a single ruled paper sheet, with a title field above one document text field,
 * a toolbar row and style bar above it, a bottom stack of assist and suggestion bars, and an
 * optional side chat. EditorViewModel owns the document spans, selection, focus and follow-up
 * state; the screen reads them each composition and sends edits, key shortcuts, taps and
 * formatting back to it. Layout callbacks write four shared MutableStates (text layout, field
 * coordinates, sheet coordinates, viewport height), which the tap handler, ruled-line drawing and
 * minimum sheet height then read, so a tap before the first layout pass does nothing. Most button
 * actions call refocus afterwards so typing continues in the document.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.DocFonts
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.settings.RecentOpen
import com.tordetia.app.data.settings.SettingsRepository
import com.tordetia.app.data.toAnnotatedString
import com.tordetia.app.ui.common.TordetiaSnackbarHost
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.UndoRedoShortcuts
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.paperShadow
import com.tordetia.app.util.WikiLinkParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch


// Height of one ruled line, in sp.
private const val LINE_SP = 32f

// Sheet paddings, horizontal and vertical.
private val SHEET_PAD_H = 56.dp
private val SHEET_PAD_V = 44.dp
// Width cap of the document column when the page is in "narrow" mode.
private val SHEET_MAX_WIDTH = 760.dp

// Stored values of the document width setting.
private const val DOC_PAGE = "PAGE"
/**
 * Reading only compares against DOC_WIDE, so any other stored value counts as the narrow page, as
 * does the empty initial value shown before the setting loads.
 */
private const val DOC_WIDE = "WIDE"

/**
 * The view model is keyed by "editor-$pageId", so each page id gets its own EditorViewModel
 * instance within the current view model store owner instead of reusing the previous page's.
 */
@Composable
fun TypeDocumentScreen(navController: NavHostController, pageId: String, viewModel: EditorViewModel = viewModel(key = "editor-$pageId", factory = EditorViewModel.factory(appContainer(), pageId))) {
    val settings = appContainer().settings
    // Keyed on pageId, so the open is recorded once when the screen enters and again only if the
    // page id changes, not on every recomposition.
    LaunchedEffect(pageId) { settings.recordOpen(RecentOpen.PAGE, pageId) }
    UndoRedoShortcuts("typedoc/{pageId}", viewModel::undo, viewModel::redo)
    // One FocusRequester is shared by the document field and every refocus call, so actions taken
    // from buttons return keyboard focus to the document text.
    val docFocus = remember { FocusRequester() }
    val snackbar = remember { SnackbarHostState() }
    // Held with remember, not rememberSaveable, so the side chat starts closed again after a
    // configuration change.
    var chatOpen by remember { mutableStateOf(false) }

    // Text layout and positions used to map a tap on the paper to the text field.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    // fieldCoords and sheetCoords are written from onGloballyPositioned and read by
    // handleDocumentTap to map a tap from sheet space into field space.
    val fieldCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    val sheetCoords = remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Viewport height, used to give the sheet a minimum height that fills the view.
    val viewportH = remember { mutableStateOf(0) }
    // Used below to turn the viewport height, stored in pixels, into dp for the sheet's minimum
    // height.
    val density = LocalDensity.current

    // This scroll state belongs to the column that holds the sheet; the toolbar rows above it stay
    // fixed.
    val scroll = rememberScrollState()
    // Computed once and kept for as long as this screen stays in composition.
    val fonts = remember { DocFonts.available() }
    // Width mode is a global UI preference, not per-page.
    val settingsRepo = appContainer().settings
    // Starts as "" until the settings flow emits, so the first frame always draws the narrow page.
    val docWidthRaw = settingsRepo.docWidth.collectAsState("")
    val wide = readDocWidthRaw(docWidthRaw) == DOC_WIDE
    // Width saves run in this scope, so a save still pending is cancelled if the screen leaves
    // composition.
    val widthScope = rememberCoroutineScope()
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed, and collect handles one message
        // at a time, so messages queue and show in the order they arrive.
        viewModel.messageEvents.collect { message -> snackbar.showSnackbar(message) }
    }

    // Navigate when the view model asks to open another page.
    LaunchedEffect(viewModel) {
        // Each page id sent by the view model triggers one navigation; the id is checked with
        // opensAsWrite at the moment it arrives.
        viewModel.navigateToPage.collect { openPageId ->
            // The route is chosen per page: the page route when opensAsWrite is true, otherwise
            // typeDoc.
            navController.navigate(
                if (viewModel.opensAsWrite(openPageId)) Routes.page(openPageId) else Routes.typeDoc(openPageId),
            )
        }
    }

    // Once the page is loaded (or its number of text boxes changes), prepare the document.
    val loaded = viewModel.isLoaded
    // Counts only boxes whose embed is null, so adding or removing embeds alone does not re-run
    // document preparation.
    val textBoxes = viewModel.boxes.count { it.embed == null }
    // Re-runs when loading finishes or the text box count changes; while neither changes,
    // prepareDocument is not called again.
    LaunchedEffect(loaded, textBoxes) {
        viewModel.prepareDocument()
    }

    // Tap on the paper sheet → place the caret in the text field.
    val onPaperTap: (Offset) -> Unit = remember(viewModel) {
        { sheetWin ->
            handleDocumentTap(fieldCoords, sheetCoords, layout, viewModel, docFocus, sheetWin)
        }
    }

    // Root layering: the scrolling content column first, then the bottom stack, snackbar host and
    // chat panel drawn over it in that order.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Page-level assist row (follow-up over the whole note) + width toggle
            // + the side-chat open control.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = PageGutter, vertical = Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // Takes all leftover width through weight(1f), pushing the width switch and Chat
                // button to the end of the row.
                DocAssistRow(
                    viewModel.followUpBusy,
                    { viewModel.runFollowUpOnWholeNote(it) },
                    Modifier.weight(1f),
                )
                // Persists the chosen width; the wide flag above changes only once the settings
                // flow emits the saved value.
                PageWidthSwitch(wide) { on ->
                    launchWidthChange(widthScope, settingsRepo, docFocus, on)
                }
                Spacer(Modifier.width(Spacing.sm))
                // Opens the side chat overlay; it closes only through the panel's own close
                // callback.
                TextButton(onClick = { chatOpen = true }) { Text("Chat") }
            }

            // Document style bar with undo/redo.
            DocFormatBar(
                viewModel.documentStyle,
                fonts,
                viewModel.canUndo,
                viewModel.canRedo,
                {
                    // Undo and redo from the bar take focus from the field, so each one refocuses
                    // the document after acting.
                    viewModel.undo()
                    refocus(docFocus)
                },
                {
                    viewModel.redo()
                    refocus(docFocus)
                },
                { format -> applyFormat(viewModel, docFocus, format) },
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(horizontal = PageGutter)
                    .widthIn(max = SHEET_MAX_WIDTH),
            )
            Spacer(Modifier.height(Spacing.sm)) // gap between the style bar and the paper sheet

            // onSizeChanged sits before verticalScroll, so it sees the viewport's bounded size and
            // not the taller scrolled content; that height feeds sheetMin.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { updateViewportHeight(viewportH, it) }
                    .verticalScroll(scroll),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The sheet is at least as tall as the viewport, less a bottom gap.
                val sheetMin = (with(density) { readViewportHeight(viewportH).toDp() } - Spacing.lg).coerceAtLeast(0.dp)
                // onGloballyPositioned and pointerInput come after the same padding and shadow
                // with no layout modifier between them, so tap offsets and the stored sheet
                // coordinates share one coordinate space, which handleDocumentTap relies on. The
                // width cap applies only in narrow mode.
                Surface(
                    modifier = Modifier
                        .padding(horizontal = PageGutter)
                        .paperShadow(16.dp)
                        .onGloballyPositioned { updateSheetCoords(sheetCoords, it) }
                        .pointerInput(Unit) { detectTapGestures(onTap = onPaperTap) }
                        .then(if (wide) Modifier else Modifier.widthIn(max = SHEET_MAX_WIDTH))
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = sheetMin),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    // SheetContent writes the text layout and field coordinates that the tap
                    // handler above reads.
                    SheetContent(viewModel, docFocus, sheetMin, layout, fieldCoords)
                }
                // Leaves room below the sheet so its end can scroll clear of the bottom stack that
                // overlays the content.
                Spacer(Modifier.height(Spacing.xl))
            }
        }

        // Bottom stack: follow-up report, AI suggestions, link suggestions and selection actions.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = Spacing.lg)
                .padding(horizontal = PageGutter)
                .widthIn(max = 700.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shown in the bottom stack on every composition; undo and dismiss both hand focus
            // back to the document afterwards.
            StudyEditCard(
                viewModel.followUpBusy,
                viewModel.followUpProgress,
                viewModel.studyReport,
                viewModel.followUpStopping,
                viewModel::cancelFollowUp,
                {
                    viewModel.undoStudyEdit()
                    refocus(docFocus)
                },
                {
                    viewModel.dismissStudyReport()
                    refocus(docFocus)
                },
                Modifier.paperShadow(14.dp, MaterialTheme.shapes.medium),
            )
            // The suggestion bar appears only while the view model reports a label; a null label
            // hides it.
            viewModel.aiSuggestionLabel?.let { label ->
                AiSuggestionBar(
                    label,
                    {
                        viewModel.applyAiSuggestions()
                        refocus(docFocus)
                    },
                    {
                        viewModel.dismissAiSuggestions()
                        refocus(docFocus)
                    },
                    Modifier.paperShadow(14.dp, MaterialTheme.shapes.medium),
                )
            }
            // A null query means no link is being typed; the suggestions are looked up only when a
            // query exists.
            val linkQuery = viewModel.linkQuery()
            if (linkQuery != null) {
                LinkSuggestionsBar(
                    linkQuery,
                    viewModel.linkSuggestions(linkQuery),
                    viewModel.linkSelector(docFocus),
                    Modifier.paperShadow(14.dp, MaterialTheme.shapes.medium),
                )
            }
            // The selection actions appear only while the document has a non-empty selection, as
            // reported by the view model.
            if (viewModel.hasTextSelection) {
                Surface(
                    modifier = Modifier.paperShadow(14.dp, MaterialTheme.shapes.medium),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    SelectionFormatRow(viewModel)
                }
            }
        }

        // Full-width box at the bottom so snackbars span the screen and draw over the bottom
        // stack.
        Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            TordetiaSnackbarHost(snackbar)
        }
        // The side chat overlays, anchored to the end edge.
        if (chatOpen) {
            // Chat messages are collected only while the panel is open, so closing it stops
            // observing the flow.
            val messages by viewModel.chatMessages.collectAsState()
            ChatPanel(
                messages,
                viewModel.chatBusy,
                viewModel::sendChat,
                viewModel::clearChat,
                viewModel::insertChatText,
                { chatOpen = false },
                Modifier.align(Alignment.CenterEnd),
            )
        }
    }
}

/** Ctrl+B/I/U/Space → [EditorViewModel.formatDocument]; Ctrl+Z undoes, Ctrl+Shift+Z and Ctrl+Y redo. */
private fun handleDocumentKey(
    event: KeyEvent,
    viewModel: EditorViewModel,
): Boolean {
    // Only key-down with Ctrl held and Alt not held is handled; anything else returns false and
    // reaches the field. Used as a preview handler, so returning true stops the key before the
    // text field sees it.
    if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed || event.isAltPressed) return false
    return when (event.key) {
        Key.B -> { viewModel.formatDocument(DocFormat.Bold); true }
        Key.I -> { viewModel.formatDocument(DocFormat.Italic); true }
        Key.U -> { viewModel.formatDocument(DocFormat.Underline); true }
        Key.Spacebar -> { viewModel.formatDocument(DocFormat.Clear); true }
        Key.Y -> { viewModel.redo(); true }
        // Ctrl+Z undoes, while Ctrl+Shift+Z redoes like Ctrl+Y; both return true so the field's
        // own handling does not also run.
        Key.Z -> { if (event.isShiftPressed) viewModel.redo() else viewModel.undo(); true }
        else -> false
    }
}

/** Colors and underlines the link ranges found by [WikiLinkParser]. */
private fun AnnotatedString.withLinkStyle(color: Color): AnnotatedString {
    // Each range is treated as inclusive, so last + 1 becomes addStyle's exclusive end; a range
    // 2..9 styles characters 2 through 9 with end 10.
    val ranges = WikiLinkParser.ranges(text)
    // With no links, the same instance is returned and no copy is built.
    if (ranges.isEmpty()) return this
    return buildAnnotatedString {
        // Appending the receiver keeps its existing span styles, and the link style is layered
        // over them.
        append(this@withLinkStyle)
        for (r in ranges) {
            addStyle(
                SpanStyle(color = color, textDecoration = TextDecoration.Underline),
                r.first,
                r.last + 1,
            )
        }
    }
}

/**
 * Whole-note assist for doc mode: offers every [FollowUpKind] except
 * flashcards for the entire document.
 */
@Composable
private fun DocAssistRow(
    busy: FollowUpKind?,
    onFollowUp: (FollowUpKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Chips stay unselected; they act as buttons. While any follow-up runs, all of them are
    // disabled, and a spinner marks the kind that is running.
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Icon(
            Icons.Outlined.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            "Whole note",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = Spacing.xxs),
        )
        // Flashcards are excluded; the remaining kinds appear in enum declaration order.
        FollowUpKind.values().filter { it != FollowUpKind.FLASHCARDS }.forEach { kind ->
            FilterChip(
                selected = false,
                onClick = { onFollowUp(kind) },
                label = { Text(kind.label) },
                modifier = Modifier.noFocusSteal(),
                enabled = busy == null,
                leadingIcon = if (busy == kind) {
                    { CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp) }
                } else {
                    null
                },
            )
        }
    }
}

// Sheet content: the title field above the document field.
@Composable
private fun SheetContent(
    viewModel: EditorViewModel,
    docFocus: FocusRequester,
    sheetMin: Dp,
    layoutState: MutableState<TextLayoutResult?>,
    fieldCoordsState: MutableState<LayoutCoordinates?>,
) {
    // Sheet padding is SHEET_PAD_H, which ruledLines also uses as its overhang, so rules run
    // across the padding to the sheet edges.
    Column(
        modifier = Modifier.padding(horizontal = SHEET_PAD_H, vertical = SHEET_PAD_V),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // remember(viewModel) keeps the same function reference across recompositions, so
        // TitleField does not see a new callback each time.
        TitleField(viewModel.title, remember(viewModel) { viewModel::onTitleChange })

        Spacer(Modifier.height(Spacing.md))

        // Document text annotated from its spans, links drawn in the primary color.
        val linkColor = MaterialTheme.colorScheme.primary
        // The annotated string is rebuilt only when the spans or the link color change, not on
        // every keystroke that leaves spans equal.
        val spans = viewModel.documentSpans
        val annotated = remember(spans, linkColor) {
            documentAnnotated(spans, linkColor)
        }
        // Minimum height example: a sheetMin of 700dp gives 520dp; a sheetMin of 400dp gives
        // 220dp, raised to the 320dp floor. The layout callback writes layoutState, which the tap
        // handler and rule drawing read.
        DocumentField(
            value = documentValue(annotated, viewModel),
            onValueChange = remember(viewModel) { { value: TextFieldValue -> viewModel.editDocument(value) } },
            focusRequester = docFocus,
            // Sheet height less 180.dp, but never below 320.dp.
            minHeight = (sheetMin - 180.dp).coerceAtLeast(320.dp),
            layout = readLayout(layoutState),
            onLayout = remember { { result: TextLayoutResult -> updateLayout(layoutState, result) } },
            onPositioned = remember { { coords: LayoutCoordinates -> updateFieldCoords(fieldCoordsState, coords) } },
            onFocused = remember(viewModel) { { viewModel.onDocumentFocused() } },
            onKey = remember(viewModel) { { event: KeyEvent -> handleDocumentKey(event, viewModel) } },
            onOpenLink = remember(viewModel) { { title: String -> viewModel.onLinkTap(title) } },
        )
    }
}

// Applies the chosen link suggestion, then returns focus to the document.
private fun EditorViewModel.linkSelector(docFocus: FocusRequester): (String) -> Unit = { value ->
    applyLinkSuggestion(value)
    refocus(docFocus)
}

/**
 * Draws a rule just under each laid-out text line, then keeps ruling at a fixed pitch
 * down to the bottom of the area. Rules reach [extend] past both sides.
 */
fun Modifier.ruledLines(layout: () -> TextLayoutResult?, color: Color, extend: Dp): Modifier =
    drawBehind {
        // Before the first text layout nothing is drawn, not even the filler rules.
        val l = layout() ?: return@drawBehind
        val ext = extend.toPx()
        // Rules sit 2dp below each baseline so descenders touch but do not cross them.
        val drop = 2.dp.toPx()
        val stroke = 1.dp.toPx()
        // NaN marks that no text line has been ruled yet.
        var last = Float.NaN
        // One rule per laid-out line, including wrapped lines, so rules follow the text's real
        // line positions.
        for (i in 0 until l.lineCount) {
            val y = l.getLineBaseline(i) + drop
            drawLine(color, Offset(-ext, y), Offset(size.width + ext, y), strokeWidth = stroke)
            last = y
        }
        // The filler pitch equals the text's fixed line height, so filler rules line up with where
        // further lines of text would fall.
        val pitch = LINE_SP.sp.toPx()
        // With no lines the first filler rule is one pitch from the top; otherwise it follows the
        // last text rule. With a last rule at 100px and a 64px pitch, fillers fall at 164, 228 and
        // so on.
        var y = if (last.isNaN()) pitch else last + pitch
        // A rule lying exactly on the bottom edge is still drawn.
        while (y <= size.height) {
            drawLine(color, Offset(-ext, y), Offset(size.width + ext, y), strokeWidth = stroke)
            y += pitch
        }
    }

/**
 * Toggles a page's width. [wide] selects the second segment.
 */
@Composable
private fun PageWidthSwitch(
    wide: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Two segments; the first is selected when wide is false.
    SingleChoiceSegmentedButtonRow {
        // The first segment (index 0 of 2) asks for narrow mode.
        SegmentedButton(
            selected = !wide,
            onClick = { onChange(false) },
            shape = SegmentedButtonDefaults.itemShape(0, 2, MaterialTheme.shapes.small),
            modifier = Modifier.noFocusSteal(),
            icon = {},
        ) {
            Text("Your margins")
        }
        // The second segment (index 1 of 2) asks for wide mode.
        SegmentedButton(
            selected = wide,
            onClick = { onChange(true) },
            shape = SegmentedButtonDefaults.itemShape(1, 2, MaterialTheme.shapes.small),
            modifier = Modifier.noFocusSteal(),
            icon = {},
        ) {
            Text("Print to A4")
        }
    }
}


/** The document's spans as an annotated string, with links styled in [linkColor]. */
fun documentAnnotated(spans: List<TextSpan>, linkColor: Color): AnnotatedString =
    spans.toAnnotatedString().withLinkStyle(linkColor)

/**
 * Builds the field value for the document text: keeps the focused box's selection and composition
 * (clamped to the text) when the document box has focus, otherwise puts the cursor at the end.
 */
private fun documentValue(annotated: AnnotatedString, vm: EditorViewModel): TextFieldValue {
    // Selection and composition are clamped against the annotated text's length, since the stored
    // selection may belong to an older text.
    val len = annotated.length
    val docId = vm.documentBoxId
    // The focused selection is kept only when a document box exists and is the focused box;
    // otherwise the caret goes to the end.
    val focusedHere = docId != null && vm.focusedBoxId == docId
    val tv = vm.focusedBoxSelection
    val selection =
        if (focusedHere) {
            // Each end is clamped on its own; with len 10, a stored selection 12..15 becomes a
            // caret at 10.
            TextRange(
                tv.selection.start.coerceIn(0, len),
                tv.selection.end.coerceIn(0, len),
            )
        } else {
            TextRange(len)
        }
    // A composition reaching past the text is dropped, not clamped.
    val composition = if (focusedHere) tv.composition?.takeIf { it.max <= len } else null
    return TextFieldValue(annotated, selection, composition)
}

/** The document's text field: fills the width, is at least [minHeight] tall and draws ruled lines. */
@Composable
fun DocumentField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    focusRequester: FocusRequester,
    minHeight: Dp,
    layout: TextLayoutResult?,
    onLayout: (TextLayoutResult) -> Unit,
    modifier: Modifier = Modifier,
    onPositioned: (LayoutCoordinates) -> Unit = {},
    onFocused: () -> Unit = {},
    onKey: (KeyEvent) -> Boolean = { false },
    onOpenLink: (String) -> Unit = {},
) {
    // pointerInput(Unit) never restarts, so these update holders let its loop read the latest
    // layout and link callback.
    val currentLayout = rememberUpdatedState(layout)
    val currentOpenLink = rememberUpdatedState(onOpenLink)
    val ruleColor = documentRuleColor()
    val textStyle = documentTextStyle()
    // The caret uses the theme's primary color.
    val cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
    // The decoration box draws only the inner field, so no hint or frame is added; ruledLines
    // draws behind the text through the modifier chain.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .onGloballyPositioned(onPositioned)
                .focusRequester(focusRequester)
                .onFocusChanged(remember(onFocused) { { state: FocusState -> if (state.isFocused) onFocused() } })
                .onPreviewKeyEvent(onKey)
                .pointerInput(Unit) {
                    // Ctrl+click on a [[wiki link]] opens the linked title.
                    awaitPointerEventScope { handleCtrlClickLink(currentLayout, currentOpenLink) }
                }
                .ruledLines(
                    layout =
                        remember(currentLayout) {
                            { currentLayout.value }
                        },
                    color = ruleColor,
                    extend = SHEET_PAD_H,
                ),
        textStyle = textStyle,
        onTextLayout = onLayout,
        cursorBrush = cursorBrush,
        decorationBox = { inner -> inner() },
    )
}

/**
 * The document's text style: the body-large font family at 17sp with a fixed 32sp line height,
 * centered in its line box and untrimmed.
 */
@Composable
fun documentTextStyle(): TextStyle =
    TextStyle(
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = DOC_BODY_SP.sp,
        fontFamily = MaterialTheme.typography.bodyLarge.fontFamily,
        lineHeight = LINE_SP.sp,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
    )

/** Colour of the ruled lines: the outline variant at 80% alpha. */
@Composable
fun documentRuleColor(): Color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.8f)


/**
 * Thin read and write wrappers around the shared states; each read inside composition subscribes
 * the reader to that state.
 */
private fun readFieldCoords(
    fc: MutableState<LayoutCoordinates?>,
): LayoutCoordinates? = fc.value

private fun writeFieldCoords(
    fc: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates?,
) {
    fc.value = value
}

private fun readSheetCoords(
    sc: MutableState<LayoutCoordinates?>,
): LayoutCoordinates? = sc.value

private fun writeSheetCoords(
    sc: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates?,
) {
    sc.value = value
}

/**
 * Takes State, not MutableState, so it also serves reads that need no write access.
 */
private fun readViewportHeight(
    vh: State<Int>,
): Int = vh.value

private fun writeViewportHeight(
    vh: MutableState<Int>,
    value: Int,
) {
    vh.value = value
}

/**
 * Read during composition, so a new stored width recomposes the screen.
 */
private fun readDocWidthRaw(
    raw: State<String>,
): String = raw.value

private fun readLayout(
    layout: MutableState<TextLayoutResult?>,
): TextLayoutResult? = layout.value

private fun writeLayout(
    layout: MutableState<TextLayoutResult?>,
    value: TextLayoutResult?,
) {
    layout.value = value
}

private fun updateFieldCoords(
    fc: MutableState<LayoutCoordinates?>,
    coords: LayoutCoordinates,
) {
    writeFieldCoords(fc, coords)
}

private fun updateLayout(
    layout: MutableState<TextLayoutResult?>,
    result: TextLayoutResult,
) {
    writeLayout(layout, result)
}

private fun updateSheetCoords(
    sc: MutableState<LayoutCoordinates?>,
    coords: LayoutCoordinates,
) {
    writeSheetCoords(sc, coords)
}

/**
 * Stores the height in pixels; the screen turns it into dp through LocalDensity.
 */
private fun updateViewportHeight(
    vh: MutableState<Int>,
    size: IntSize,
) {
    writeViewportHeight(vh, size.height)
}

// Requesting focus can fail while the field is not attached; such failures are ignored.
private fun refocus(docFocus: FocusRequester) {
    runCatching { docFocus.requestFocus() }
}

// A tap on the sheet below or beside the text field moves the caret to the nearest text position.
private fun handleDocumentTap(
    fieldCoords: MutableState<LayoutCoordinates?>,
    sheetCoords: MutableState<LayoutCoordinates?>,
    layout: MutableState<TextLayoutResult?>,
    viewModel: EditorViewModel,
    docFocus: FocusRequester,
    pos: Offset,
) {
    // Before the field or sheet has been positioned, the tap is ignored.
    val fc = readFieldCoords(fieldCoords) ?: return
    val sc = readSheetCoords(sheetCoords) ?: return
    // Coordinates can outlive their layout node; detached ones cannot be mapped, so the tap is
    // ignored.
    if (!fc.isAttached || !sc.isAttached) return
    // Maps the tap from the sheet's local space into the text field's local space.
    val inField = fc.localPositionOf(sc, pos)
    // Taps above the field, such as on the title or top padding, are ignored.
    if (inField.y < 0f) return
    val inTextBox =
        inField.x >= 0f &&
            inField.x <= fc.size.width &&
            inField.y <= fc.size.height
    // Taps inside the field are left to the field itself; only the surrounding sheet area is
    // handled here.
    if (inTextBox) return
    // With no layout yet the caret is not moved, but focus is still requested.
    readLayout(layout)?.let { tl ->
        val cx = inField.x.coerceIn(0f, (tl.size.width - 1).coerceAtLeast(0).toFloat())
        val cy = inField.y.coerceIn(0f, (tl.size.height - 1).coerceAtLeast(0).toFloat())
        // The clamped point is turned into a character offset, which the view model uses as the
        // caret.
        viewModel.placeDocumentCaret(tl.getOffsetForPosition(Offset(cx, cy)))
    }
    refocus(docFocus)
}

private fun launchWidthChange(
    widthScope: CoroutineScope,
    settingsRepo: SettingsRepository,
    docFocus: FocusRequester,
    toWide: Boolean,
) {
    // The save runs in the background and any failure is swallowed, so the width stays as it was
    // when saving fails.
    widthScope.launch {
        runCatching { saveDocumentWidth(settingsRepo, toWide) }
    }
    // Focus returns at once, without waiting for the save to finish.
    refocus(docFocus)
}

private fun applyFormat(
    viewModel: EditorViewModel,
    docFocus: FocusRequester,
    format: DocFormat,
) {
    // Formatting first, then focus, so the toolbar press does not leave the document without
    // focus.
    viewModel.formatDocument(format)
    refocus(docFocus)
}

/** The follow-ups offered for the document: every [FollowUpKind] except flashcards. */
private val DOCUMENT_ASSISTS: List<FollowUpKind> = FollowUpKind.entries.filter { it != FollowUpKind.FLASHCARDS }

/** The bar for pending AI rewrites: their [label] with Apply and Dismiss. */
@Composable
internal fun AiSuggestionBar(
    label: String,
    onApply: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Dismiss comes before Apply in the row.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Icon(
                Icons.Outlined.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(label, style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = onDismiss, modifier = Modifier.noFocusSteal()) { Text("Dismiss") }
            TextButton(onClick = onApply, modifier = Modifier.noFocusSteal()) { Text("Apply") }
        }
    }
}

/** Page titles matching the open `[[` [query]; picking one completes the link. */
@Composable
internal fun LinkSuggestionsBar(
    query: String,
    suggestions: List<String>,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.sm, vertical = Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            Text(
                "Link to",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // With no matching titles, a blank query shows a typing prompt and any other query
            // names the page the link will point to.
            if (suggestions.isEmpty()) {
                // No page has this title yet; the link still works and makes the page when tapped.
                Text(
                    if (query.isBlank()) "type a page title" else "a new page \u201c$query\u201d",
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // One button per suggestion, in the order given; picking one passes its title to
            // onPick.
            suggestions.forEach { title ->
                TextButton(onClick = { onPick(title) }, modifier = Modifier.noFocusSteal()) { Text(title) }
            }
        }
    }
}

/** Actions for the highlighted document text: bold, italic, underline and the follow-ups on it. */
@Composable
private fun SelectionFormatRow(viewModel: EditorViewModel) {
    // The chip states read this style, so they show the formatting at the current selection.
    val style = viewModel.documentStyle
    Row(
        modifier = Modifier.padding(horizontal = Spacing.xs, vertical = Spacing.xxs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xxs),
    ) {
        FilterChip(
            selected = style.bold,
            onClick = { viewModel.formatDocument(DocFormat.Bold) },
            label = { Text("B", fontWeight = FontWeight.Bold) },
            modifier = Modifier.noFocusSteal(),
        )
        FilterChip(
            selected = style.italic,
            onClick = { viewModel.formatDocument(DocFormat.Italic) },
            label = { Text("I", fontStyle = FontStyle.Italic) },
            modifier = Modifier.noFocusSteal(),
        )
        FilterChip(
            selected = style.underline,
            onClick = { viewModel.formatDocument(DocFormat.Underline) },
            label = { Text("U", textDecoration = TextDecoration.Underline) },
            modifier = Modifier.noFocusSteal(),
        )
        // Follow-ups on the selection are disabled while any follow-up is running.
        DOCUMENT_ASSISTS.forEach { kind ->
            TextButton(
                onClick = { viewModel.runFollowUpOnSelection(kind) },
                enabled = viewModel.followUpBusy == null,
                modifier = Modifier.noFocusSteal(),
            ) { Text(kind.label) }
        }
    }
}
