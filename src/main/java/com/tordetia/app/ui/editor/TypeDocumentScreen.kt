package com.tordetia.app.ui.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.DocFonts
import com.tordetia.app.ui.common.TordetiaSnackbarHost
import com.tordetia.app.ui.navigation.Route
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.paperShadow
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.pageGutter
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
private const val DOC_WIDE = "WIDE"

@Composable
fun TypeDocumentScreen(navController: NavHostController, pageId: String, viewModel: EditorViewModel = viewModel(key = "editor-$pageId", factory = EditorViewModel.factory(appContainer(), pageId))) {
    val openedBy = appContainer().settings
    // Keyed on pageId, so the open is recorded once per page, not on every recomposition.
    LaunchedEffect(pageId) { openedBy.recordOpen("page", pageId) }
    val docFocus = remember { FocusRequester() }
    val snackbar = remember { SnackbarHostState() }
    // With plain remember the panel state is lost when the activity is recreated, so the chat
    // starts closed again.
    var chatOpen by remember { mutableStateOf(false) }

    // Text layout and positions used to map a tap on the paper to the text field.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    var fieldCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    var sheetCoords by remember { mutableStateOf<LayoutCoordinates?>(null) }
    // Viewport height, used to give the sheet a minimum height that fills the view.
    var viewportH by remember { mutableStateOf(0) }
    val density = LocalDensity.current

    val scroll = rememberScrollState()
    val fonts = remember { DocFonts.available() }
    // Width mode is a global UI preference, not per-page.
    val settingsRepo = appContainer().settings
    val docWidthRaw by settingsRepo.docWidth.collectAsState("")
    // Only an exact DOC_WIDE counts as wide, so the initial "" before the setting emits, DOC_PAGE
    // and any other value all give the narrow sheet.
    val wide = docWidthRaw == DOC_WIDE
    val widthScope = rememberCoroutineScope()
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed, so messages are shown one at a
        // time and later ones wait in the collector.
        viewModel.messageEvents.collect { message -> snackbar.showSnackbar(message) }
    }

    // Navigate when the view model asks to open another page.
    LaunchedEffect(viewModel) {
        viewModel.navigateToPage.collect { openPageId ->
            navController.navigate(Route.TypeDocument(openPageId))
            // refresh is called on this screen's view model after the navigate call returns, not
            // on the one for the opened page.
            viewModel.refresh()
        }
    }

    // Once the page is loaded (or its number of text boxes changes), prepare the document.
    val loaded = viewModel.isLoaded()
    // Only boxes without an embed are counted, so adding or removing embeds alone does not rerun
    // prepareDocument.
    val textBoxes = viewModel.boxes.count { it.embed == null }
    // This also runs on first composition, while loaded may still be false, and again whenever
    // either key changes.
    LaunchedEffect(loaded, textBoxes) {
        viewModel.prepareDocument()
    }

    // Tap on the paper sheet → place the caret in the text field.
    val onPaperTap: (Offset) -> Unit = remember(viewModel) {
        { sheetWin ->
            viewModel.onPaperTap(sheetWin, layout, fieldCoords, sheetCoords, docFocus)
        }
    }

    // Box children are drawn in order, so the bottom stack, the snackbar host and then the chat
    // panel each draw over what comes before them.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Page-level assist row (follow-up over the whole note) + width toggle
            // + the side-chat open control.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = pageGutter, vertical = Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                DocAssistRow(
                    viewModel.followUpBusy,
                    { viewModel.runFollowUpOnWholeNote(it) },
                    Modifier.weight(1f),
                )
                PageWidthSwitch(wide) { on ->
                    widthScope.launch { settingsRepo.setDocWidth(if (on) DOC_WIDE else DOC_PAGE) }
                    // The button click takes focus from the document, so focus is requested back
                    // here. The other actions that call refocus do the same.
                    refocus(docFocus)
                }
                Spacer(Modifier.width(Spacing.sm))
                TextButton(onClick = { chatOpen = true }) { Text("Chat") }
            }

            // Document style bar with undo/redo.
            DocFormatBar(
                viewModel.documentStyle,
                fonts,
                viewModel.canUndo,
                viewModel.canRedo,
                {
                    viewModel.undo()
                    refocus(docFocus)
                },
                {
                    viewModel.redo()
                    refocus(docFocus)
                },
                { format ->
                    viewModel.applyFormat(format)
                    refocus(docFocus)
                },
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(horizontal = pageGutter)
                    .widthIn(max = SHEET_MAX_WIDTH),
            )
            Spacer(Modifier.height(Spacing.sm)) // gap between the style bar and the paper sheet

            // onSizeChanged sits before verticalScroll, so viewportH is the visible height, not
            // the height of the scrolled content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { viewportH = it.height }
                    .verticalScroll(scroll),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The sheet is at least as tall as the viewport, less a bottom gap.
                val sheetMin = (with(density) { viewportH.toDp() } - Spacing.lg).coerceAtLeast(0.dp)
                // The sheet and DocumentField share sheetMin so the field fills the sheet. Before
                // the first size pass viewportH is 0 and sheetMin is 0 dp; 2000 px at density 2.5
                // gives 800 dp before Spacing.lg is taken off.
                Surface(
                    modifier = Modifier
                        .padding(horizontal = pageGutter)
                        .paperShadow(16.dp)
                        .onGloballyPositioned { sheetCoords = it }
                        .pointerInput(Unit) { detectTapGestures(onTap = onPaperTap) }
                        .then(if (wide) Modifier else Modifier.widthIn(max = SHEET_MAX_WIDTH))
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = sheetMin),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    DocumentField(
                        viewModel = viewModel,
                        focusRequester = docFocus,
                        minHeight = sheetMin,
                        onTextLayout = { layout = it },
                        modifier = Modifier.onGloballyPositioned { fieldCoords = it },
                    )
                }
                Spacer(Modifier.height(Spacing.xl))
            }
        }

        // Bottom stack: follow-up report, AI suggestions, link suggestions and selection actions.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = Spacing.lg)
                .padding(horizontal = pageGutter)
                .widthIn(max = 700.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.xs),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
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
            val linkQuery = viewModel.linkQuery()
            if (linkQuery != null) {
                // Suggestions are looked up only while there is an active link query.
                LinkSuggestionsBar(
                    linkQuery,
                    viewModel.linkSuggestions(linkQuery),
                    { title ->
                        viewModel.insertLink(title)
                        refocus(docFocus)
                    },
                    Modifier.paperShadow(14.dp, MaterialTheme.shapes.medium),
                )
            }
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

        Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
            TordetiaSnackbarHost(snackbar)
        }
        // The side chat overlays, anchored to the end edge.
        if (chatOpen) {
            // Collected only while the panel is open; closing it stops the collection.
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
