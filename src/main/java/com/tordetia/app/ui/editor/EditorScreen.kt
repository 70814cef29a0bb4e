/*
 * Hosts the editor for one page. EditorScreen gets an EditorViewModel keyed on the page id and
 * collects its flows (page, tags, backlinks, section pages, auto-link state) along with the stored
 * section-view setting. It lays out a toolbar, a row for mode and tags, then either pen tools or a
 * formatting toolbar, then the freeform canvas and backlinks, with overlays stacked in a Box above
 * them. Two LaunchedEffects turn the view model's message and navigation events into snackbars and
 * route changes, and every user action goes back as a view model call. attachFile,
 * WritingModeSwitch, TagRow and AiIsland are private pieces composed from here; AiIsland keeps its
 * own open and position state.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.FormatAction
import com.tordetia.app.data.WritingMode
import com.tordetia.app.data.AttachmentStore
import com.tordetia.app.data.settings.RecentOpen
import com.tordetia.app.platform.FileDialogs
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.TordetiaSnackbarHost
import com.tordetia.app.ui.editor.canvas.FreeformCanvas
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.UndoRedoShortcuts
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.paperShadow
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * The canvas page: title, tags, writing mode, pen or formatting tools, the freeform canvas, the AI
 * island, backlinks, auto-link, chat and the section drawer.
 */
@Composable
fun EditorScreen(
    navController: NavHostController,
    pageId: String,
    viewModel: EditorViewModel = viewModel(key = "editor-$pageId", factory = EditorViewModel.factory(appContainer(), pageId)),
) {
    // The default view model is stored under "editor-" plus the page id, so another page gets its
    // own instance rather than reusing this one's state.
    val settingsRepo = appContainer().settings
    // Keyed on pageId, so the open is recorded once per page, not on every recomposition.
    LaunchedEffect(pageId) { settingsRepo.recordOpen(RecentOpen.PAGE, pageId) }
    // Binds undo and redo for this route pattern to the view model's undo and redo.
    UndoRedoShortcuts("page/{pageId}", viewModel::undo, viewModel::redo)
    // Remembered, so the same host and its queue of pending messages survive recomposition.
    val snackbarHostState = remember { SnackbarHostState() }
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // page stays null until the view model loads it; the pin button below treats null as unpinned.
    val page by viewModel.page.collectAsState()
    val tags by viewModel.pageTags.collectAsState()
    val backlinks by viewModel.backlinks.collectAsState()
    val pagesInSection by viewModel.pagesInSection.collectAsState()
    val autoLinkState by viewModel.autoLinkState.collectAsState()
    // Collection starts from an empty string, which fromStorage receives until the stored value
    // arrives.
    val sectionViewRaw by settingsRepo.sectionView.collectAsState("")
    // The chat panel starts closed each time the screen enters composition.
    var chatOpen by remember { mutableStateOf(false) }

    // showSnackbar suspends until the snackbar is dismissed, so later messages wait their turn.
    LaunchedEffect(viewModel) {
        viewModel.messageEvents.collect { message -> snackbarHostState.showSnackbar(message) }
    }
    // Every emitted page id causes one navigate call to its page route, including repeats.
    LaunchedEffect(viewModel) {
        viewModel.navigateToPage.collect { id -> navController.navigate(Routes.page(id)) }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(modifier = Modifier.widthIn(max = 820.dp).fillMaxWidth()) {
                TypePagesView(
                    pages = pagesInSection,
                    currentPageId = pageId,
                    mode = SectionView.fromStorage(sectionViewRaw),
                    // Stores the enum constant's name, so renaming a SectionView constant changes the
                    // saved value.
                    onModeChange = { mode -> scope.launch { settingsRepo.saveSectionView(mode.name) } },
                    onOpenPage = { id ->
                        // close suspends until the drawer animation ends, so it runs in a coroutine.
                        scope.launch { drawerState.close() }
                        if (id != pageId) navController.navigate(Routes.page(id))
                    },
                    onAddPage = {
                        viewModel.createSiblingPage("Untitled") { id ->
                            scope.launch { drawerState.close() }
                            navController.navigate(Routes.page(id))
                        }
                    },
                    // The list is passed as received, with no copying or validation here.
                    onReorder = { ids -> viewModel.reorderPages(ids) },
                )
            }
        },
    ) {
        // A Box, so the bottom stack, AI island, dialog, snackbar and chat panel can draw over the
        // main column.
        Box(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = PageGutter, vertical = Spacing.xxs),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                ) {
                    // open suspends until the drawer animation ends, so it must run in a coroutine.
                    TooltipIconButton("Pages in this section", onClick = { scope.launch { drawerState.open() } }) {
                        Icon(Icons.Outlined.Menu, null)
                    }
                    // weight(1f) gives the title the leftover width, so the buttons keep their own
                    // size.
                    Box(modifier = Modifier.weight(1f)) {
                        // Every title edit is forwarded as given, with no trimming or debouncing here.
                        TitleField(viewModel.title) { title -> viewModel.onTitleChange(title) }
                    }
                    // == true treats a page that has not loaded yet as unpinned.
                    val pinned = page?.isPinned == true
                    TooltipIconButton(if (pinned) "Unpin page" else "Pin page", onClick = { viewModel.togglePinned() }) {
                        Icon(if (pinned) Icons.Outlined.Star else Icons.Outlined.StarBorder, null)
                    }
                    TooltipIconButton(
                        "Attach a file or image",
                        onClick = { scope.launch { attachFile(pageId, viewModel, snackbarHostState) } },
                    ) { Icon(Icons.Outlined.AttachFile, null) }
                    TooltipIconButton("Auto-link this page", onClick = { viewModel.autoLink() }) {
                        Icon(Icons.Outlined.Link, null)
                    }
                    // This only sets the flag; the panel itself is composed near the end of the
                    // Box when chatOpen is true.
                    TextButton(onClick = { chatOpen = true }) { Text("Chat") }
                    TooltipIconButton(
                        "Delete page",
                        onClick = { viewModel.deletePage { navController.popBackStack() } },
                    ) { Icon(Icons.Outlined.Delete, null) }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = PageGutter),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // The chosen WritingMode is forwarded unchanged to changeWritingMode.
                    WritingModeSwitch(viewModel.writingMode) { mode -> viewModel.changeWritingMode(mode) }
                    TagRow(
                        tags = tags,
                        // The tag text is passed through unchanged; the view model ignores blanks.
                        onAdd = { tag -> viewModel.addTag(tag) },
                        onRemove = { tag -> viewModel.removeTag(tag) },
                        modifier = Modifier.weight(1f),
                    )
                }

                // == true sends a null writing mode to the formatting toolbar, which matches
                // WritingModeSwitch showing null as typed.
                if (viewModel.writingMode?.handwriting == true) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = PageGutter, vertical = Spacing.xxs),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                    ) {
                        PenToolControls(
                            tool = viewModel.inkTool,
                            colorHex = viewModel.inkColorHex,
                            widthDp = viewModel.inkWidthDp,
                            onToolChange = { tool -> viewModel.selectInkTool(tool) },
                            // Null is passed through unchanged, so selectInkColor receives it as is.
                            onColorChange = { color -> viewModel.selectInkColor(color) },
                            onWidthChange = viewModel::selectInkWidth,
                            onLassoConvert = viewModel::convertAllInkToText,
                        )
                        // A toggle: there is no argument, so each call flips the current setting.
                        FilterChip(
                            selected = viewModel.fingerDraw,
                            onClick = { viewModel.toggleFingerDraw() },
                            label = { Text("Draw with finger") },
                        )
                        // The removal button shows only while the view model reports unreadable
                        // ink.
                        if (viewModel.unreadableInk.isNotEmpty()) {
                            TextButton(onClick = viewModel::removeUnreadableInk) { Text("Remove unreadable ink") }
                        }
                        // The status line is shown only while inkStatus is non-null.
                        viewModel.inkStatus?.let { status ->
                            Text(
                                status,
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                } else {
                    // getActiveFormatting is called during composition, so the toolbar state is
                    // recomputed on each recomposition.
                    FormattingToolbar(
                        state = viewModel.getActiveFormatting(),
                        onBold = { viewModel.requestFormat(FormatAction.Bold) },
                        onItalic = { viewModel.requestFormat(FormatAction.Italic) },
                        onUnderline = { viewModel.requestFormat(FormatAction.Underline) },
                        onStrikethrough = { viewModel.requestFormat(FormatAction.Strikethrough) },
                        onColor = { hex -> viewModel.requestFormat(FormatAction.SetColor(hex)) },
                        onFontSize = { size -> viewModel.requestFormat(FormatAction.SetFontSize(size)) },
                        onSeparateForAi = viewModel::separateSelectionForAi,
                        onFollowUpSelection = viewModel::runFollowUpOnSelection,
                        busy = viewModel.followUpBusy,
                    )
                }

                // weight(1f) gives the canvas all the height left between the toolbars above and
                // the backlinks below.
                Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    FreeformCanvas(viewModel)
                }

                Column(modifier = Modifier.padding(horizontal = PageGutter, vertical = Spacing.xs)) {
                    // outgoingLinkTitles is called on every recomposition of this part of the
                    // screen.
                    BacklinksPanel(
                        backlinks = backlinks,
                        outgoing = viewModel.outgoingLinkTitles(),
                        onOpen = { p -> navController.navigate(Routes.page(p.id)) },
                        onOpenOutgoing = viewModel::onLinkTap,
                    )
                }
            }

            // Bottom stack: study-edit report, AI suggestions and link suggestions.
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = Spacing.xxl)
                    .padding(horizontal = PageGutter)
                    .widthIn(max = 700.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The arguments are positional, so their order has to match StudyEditCard's
                // parameter list.
                StudyEditCard(
                    viewModel.followUpBusy,
                    viewModel.followUpProgress,
                    viewModel.studyReport,
                    viewModel.followUpStopping,
                    viewModel::cancelFollowUp,
                    viewModel::undoStudyEdit,
                    viewModel::dismissStudyReport,
                    Modifier.paperShadow(14.dp, MaterialTheme.shapes.medium),
                )
                // A null query means no link is being typed, so no bar is shown. Suggestions are
                // fetched for the query on each recomposition.
                val linkQuery = viewModel.linkQuery()
                if (linkQuery != null) {
                    LinkSuggestionsBar(
                        linkQuery,
                        viewModel.linkSuggestions(linkQuery),
                        viewModel::applyLinkSuggestion,
                        Modifier.paperShadow(14.dp, MaterialTheme.shapes.medium),
                    )
                }
            }

            // Aligned to the bottom-end corner; the island's own drag offset moves it from there.
            AiIsland(viewModel, Modifier.align(Alignment.BottomEnd).padding(Spacing.lg))

            // Composed on every pass with the current auto-link state. The settings action
            // dismisses the dialog before navigating, so it is not left open behind the settings
            // route.
            AutoLinkDialog(
                state = autoLinkState,
                onApply = { text -> viewModel.applyAutoLink(text) },
                onDismiss = { viewModel.dismissAutoLink() },
                onOpenSettings = {
                    viewModel.dismissAutoLink()
                    navController.navigate(Routes.SETTINGS)
                },
            )

            // Placed after the canvas and bottom stack, so snackbars draw on top of them.
            Box(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth()) {
                TordetiaSnackbarHost(snackbarHostState)
            }
            // Composed last, so the panel draws over everything else in the Box, aligned to the
            // end edge.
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
}

/** Pick a file, copy it into the page's attachments and embed it; a failed copy shows a snackbar. */
private suspend fun attachFile(pageId: String, viewModel: EditorViewModel, snackbarHostState: SnackbarHostState) {
    // A null result means no file was chosen, so the function returns without a message.
    val source = FileDialogs.open("Attach a file or image")
        ?: return
    // A null attachment is the failure case, which leads to the snackbar below.
    val attachment = AttachmentStore.copy(source, pageId)
    if (attachment != null) {
        viewModel.addEmbedBox(attachment)
    } else {
        // This suspends until the snackbar is dismissed, so attachFile returns only after
        // that.
        snackbarHostState.showSnackbar("Couldn't attach that file \u2014 try another.")
    }
}

/** Type or Write, and the autopilot on top of either. */
@Composable
private fun WritingModeSwitch(mode: WritingMode?, onChange: (WritingMode) -> Unit) {
    // A null mode is shown as TYPE_RAW, and every change is derived from that value, so the first
    // choice made from null starts from TYPE_RAW.
    val current = mode ?: WritingMode.TYPE_RAW
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
        SingleChoiceSegmentedButtonRow {
            SegmentedButton(
                selected = !current.handwriting,
                onClick = { onChange(current.withHandwriting(false)) },
                shape = SegmentedButtonDefaults.itemShape(0, 2, MaterialTheme.shapes.small),
                icon = {},
            ) { Text("Type") }
            SegmentedButton(
                selected = current.handwriting,
                onClick = { onChange(current.withHandwriting(true)) },
                shape = SegmentedButtonDefaults.itemShape(1, 2, MaterialTheme.shapes.small),
                icon = {},
            ) { Text("Write") }
        }
        FilterChip(
            selected = current.ai,
            onClick = { onChange(current.withAi(!current.ai)) },
            label = { Text("Autopilot") },
            leadingIcon = { Icon(Icons.Outlined.AutoAwesome, null, Modifier.size(16.dp)) },
        )
    }
}

/** The page's tags as removable chips, and a field that adds one on Enter. */
@Composable
private fun TagRow(
    tags: List<String>,
    onAdd: (String) -> Unit,
    onRemove: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The draft lives only in this composable and is cleared after each successful add.
    var draft by remember { mutableStateOf("") }
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xxs),
    ) {
        tags.forEach { tag ->
            InputChip(
                selected = false,
                onClick = { onRemove(tag) },
                label = { Text("#$tag") },
                trailingIcon = { Icon(Icons.Outlined.Close, "Remove tag $tag", Modifier.size(14.dp)) },
            )
        }
        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            placeholder = { Text("Add tag") },
            singleLine = true,
            modifier = Modifier.width(160.dp).onKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.key == Key.Enter && draft.isNotBlank()) {
                    onAdd(draft.trim())
                    draft = ""
                    true
                } else {
                    false
                }
            },
            leadingIcon = { Icon(Icons.Outlined.Add, null, Modifier.size(16.dp)) },
        )
    }
}

/**
 * The AI island: a square that can be dragged anywhere on the page and opens the AI panel, whose
 * grip drags it too.
 */
@Composable
private fun AiIsland(viewModel: EditorViewModel, modifier: Modifier = Modifier) {
    // open and offset are plain remembered state, so the panel closes and the island returns to
    // its anchor whenever AiIsland leaves composition.
    var open by remember { mutableStateOf(false) }
    var offset by remember { mutableStateOf(IntOffset.Zero) }
    // Kept as a State object rather than a delegate, so the gesture lambdas, installed once with
    // pointerInput(Unit), read its current value.
    val dragged = remember { mutableStateOf(false) }
    val onToggle = { open = !open }
    // Each drag delta is added to the running offset, whether it comes from the grip or from the
    // square.
    val onDrag = { d: IntOffset -> offset += d }
    Column(
        modifier = modifier.offset { offset },
        horizontalAlignment = Alignment.End,
        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        if (open) {
            Surface(
                modifier = Modifier.width(300.dp).paperShadow(18.dp, MaterialTheme.shapes.medium),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                Column(modifier = Modifier.padding(Spacing.sm), verticalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
                    // The grip: each delta is rounded separately and fractions are not carried over.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = Spacing.xxs)
                            .pointerInput(Unit) {
                                detectDragGestures { _, dragAmount ->
                                    onDrag(IntOffset(dragAmount.x.roundToInt(), dragAmount.y.roundToInt()))
                                }
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier
                                .size(width = 36.dp, height = 4.dp)
                                .background(MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(2.dp)),
                        )
                    }
                    // The suggestion bar appears only while the view model has a suggestion label.
                    viewModel.aiSuggestionLabel?.let { label ->
                        AiSuggestionBar(label, viewModel::applyAiSuggestions, viewModel::dismissAiSuggestions)
                    }
                    val busy = viewModel.followUpBusy
                    // A non-null busy value means a follow-up is running, so its progress text and
                    // Stop button replace the chips.
                    if (busy != null) {
                        Text("${busy.working}\u2026", style = MaterialTheme.typography.labelLarge)
                        // Stop is disabled once stopping has begun, so cancelFollowUp is not
                        // requested twice.
                        TextButton(onClick = { viewModel.cancelFollowUp() }, enabled = !viewModel.followUpStopping) {
                            Text(if (viewModel.followUpStopping) "Stopping\u2026" else "Stop")
                        }
                    } else {
                        val onSelection = viewModel.hasTextSelection
                        Text(
                            if (onSelection) "Highlighted text" else "Whole note",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xxs)) {
                            // Every follow-up kind except FLASHCARDS gets a chip.
                            FollowUpKind.entries.filter { it != FollowUpKind.FLASHCARDS }.forEach { kind ->
                                AssistChip(
                                    onClick = {
                                        if (onSelection) viewModel.runFollowUpOnSelection(kind)
                                        else viewModel.runFollowUpOnWholeNote(kind)
                                    },
                                    label = { Text(kind.label) },
                                )
                            }
                        }
                        if (onSelection) {
                            TextButton(onClick = { viewModel.separateSelectionForAi() }) { Text("Make the highlight its own box") }
                        }
                    }
                    viewModel.studyReport?.let { report ->
                        Text(report.headline, style = MaterialTheme.typography.bodySmall)
                        Row {
                            // Undo appears only when the report says the edit can be undone;
                            // Dismiss is always offered.
                            if (report.undoable) TextButton(onClick = { viewModel.undoStudyEdit() }) { Text("Undo") }
                            TextButton(onClick = { viewModel.dismissStudyReport() }) { Text("Dismiss") }
                        }
                    }
                }
            }
        }
        // The square: a press clears the dragged flag, a tap toggles the panel unless a drag set the
        // flag meanwhile; Enter or Space on key down toggles it too.
        Surface(
            modifier = Modifier
                .size(48.dp)
                .paperShadow(14.dp, MaterialTheme.shapes.medium)
                .pointerInput(Unit) {
                    // Each drag start clears the flag, and any movement sets it and moves the
                    // island.
                    detectDragGestures(
                        onDragStart = { dragged.value = false },
                        onDrag = { _, dragAmount ->
                            dragged.value = true
                            onDrag(IntOffset(dragAmount.x.roundToInt(), dragAmount.y.roundToInt()))
                        },
                    )
                }
                .pointerInput(Unit) {
                    // onPress clears the flag and tryAwaitRelease waits for the pointer to lift,
                    // so onTap afterwards sees whether a drag set the flag during the press.
                    detectTapGestures(
                        onPress = {
                            dragged.value = false
                            tryAwaitRelease()
                        },
                        onTap = { if (!dragged.value) onToggle() },
                    )
                }
                .onKeyEvent { e ->
                    // Only KeyDown counts, so one key press toggles once rather than again on KeyUp.
                    if (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.Spacebar)) {
                        onToggle()
                        true
                    } else {
                        false
                    }
                }
                .focusable(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            Box(contentAlignment = Alignment.Center) {
                // "AI" is the square's only text label for screen readers.
                Icon(Icons.Outlined.AutoAwesome, "AI", tint = MaterialTheme.colorScheme.onPrimaryContainer)
            }
        }
    }
}
