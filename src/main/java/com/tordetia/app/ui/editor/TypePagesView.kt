package com.tordetia.app.ui.editor

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.ViewStream
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.zIndex
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.RichText
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.toPlainText
import com.tordetia.app.data.db.Page
import com.tordetia.app.ui.home.motionMs
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.TordetiaEase
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.paperShadow

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dimensions for the two reading modes.
private val SHEET_WIDTH = 230.dp
/**
 * Shared by the thumbnail sheets and the strip's new-page card, so the card always matches a
 * sheet.
 */
private val SHEET_HEIGHT = 300.dp

/**
 * Caps the full pages, their wrappers and the stack's new-page card at one width.
 */
private val PAGE_MAX_WIDTH = 760.dp

/**
 * Horizontal padding inside a full page, also handed to ruledLines.
 */
private val PAGE_PAD_H = 56.dp

// The Pages and Thumbnails view: a mode switch and page count above the pages, shown either as a
// horizontal strip of sheets or as a vertical stack of full pages.
@Composable
fun TypePagesView(
    pages: List<Page>,
    currentPageId: String,
    mode: SectionView,
    onModeChange: (SectionView) -> Unit,
    onOpenPage: (String) -> Unit,
    onAddPage: () -> Unit,
    onReorder: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.padding(horizontal = PageGutter, vertical = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            SingleChoiceSegmentedButtonRow {
                SegmentedButton(
                    selected = mode == SectionView.PAGES,
                    onClick = { onModeChange(SectionView.PAGES) },
                    shape = SegmentedButtonDefaults.itemShape(0, 2, MaterialTheme.shapes.small),
                    icon = { Icon(Icons.Outlined.ViewStream, null) },
                ) { Text("Pages") }
                SegmentedButton(
                    selected = mode == SectionView.THUMBNAILS,
                    onClick = { onModeChange(SectionView.THUMBNAILS) },
                    shape = SegmentedButtonDefaults.itemShape(1, 2, MaterialTheme.shapes.small),
                    icon = { Icon(Icons.Outlined.GridView, null) },
                ) { Text("Thumbnails") }
            }
            Spacer(Modifier.width(Spacing.sm))
            Text(
                if (pages.size == 1) "1 page" else "${pages.size} pages · drag a page to move it",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // With no pages, neither mode is composed, so their scroll and reorder states are dropped
        // until a page exists.
        if (pages.isEmpty()) {
            Box(
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                OutlinedButton(onClick = onAddPage, shape = MaterialTheme.shapes.small) {
                    Icon(Icons.Outlined.Add, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Add a page")
                }
            }
        } else {
            when (mode) {
                SectionView.THUMBNAILS -> ThumbnailStrip(
                    pages = pages,
                    currentPageId = currentPageId,
                    onOpenPage = onOpenPage,
                    onAddPage = onAddPage,
                    onReorder = onReorder,
                    modifier = Modifier.weight(1f),
                )
                SectionView.PAGES -> PageStack(
                    pages = pages,
                    currentPageId = currentPageId,
                    onOpenPage = onOpenPage,
                    onAddPage = onAddPage,
                    onReorder = onReorder,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

// A single scrollbar appearance shared by both modes' sliders: a faint outline colour at rest that
// brightens to the primary colour while hovered.
@Composable
private fun sliderStyle(): ScrollbarStyle = ScrollbarStyle(
    minimalHeight = 48.dp,
    thickness = 10.dp,
    shape = MaterialTheme.shapes.extraSmall,
    hoverDurationMillis = 250,
    unhoverColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.45f),
    hoverColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.85f),
)

// Turn a vertical mouse-wheel into HORIZONTAL animated scrolling of [state]. A purely horizontal
// delta is left to the row itself.
private fun Modifier.wheelScrollsSideways(state: LazyListState, scope: CoroutineScope): Modifier =
    pointerInput(state) {
        // Distance scrolled per wheel step.
        val scrollPerTick = 96.dp.toPx()
        // Distance the notches asked for that no animation has scrolled yet.
        var unscrolled = 0f
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Main)
                // No change at all skips the event. A non-scroll event carries a zero delta and is
                // skipped by the test below.
                val tick = event.changes.firstOrNull()?.scrollDelta ?: continue
                if (tick.y == 0f) continue // a pure horizontal gesture already scrolls the row
                // Delta in pixels: one wheel notch (y = 1) moves 96dp; a fractional trackpad delta
                // moves proportionally less.
                val delta = tick.y * scrollPerTick // y>0 = wheel down → move right
                event.changes.forEach { ch ->
                    if (ch.pressed) ch.consume()
                }
                // Each notch starts a new animation, which cancels the running one and carries on
                // the distance that one had not scrolled yet.
                unscrolled += delta
                scope.launch {
                    state.scroll {
                        var done = 0f
                        animate(0f, unscrolled) { value, _ ->
                            unscrolled -= scrollBy(value - done)
                            done = value
                        }
                        unscrolled = 0f
                    }
                }
            }
        }
    }

// Thumbnails mode: a horizontally scrolling strip of page sheets with a "new page" card at the
// tail, and a slider under it.
@Composable
private fun ThumbnailStrip(
    pages: List<Page>,
    currentPageId: String,
    onOpenPage: (String) -> Unit,
    onAddPage: () -> Unit,
    onReorder: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    // One state drives the row, the wheel handler, reordering and the scrollbar, so all of them
    // agree on position.
    val state = rememberLazyListState()
    // wheelScrollsSideways animates the strip; the scope comes from here, in the view.
    val scope = rememberCoroutineScope()
    // Horizontal reordering.
    val reorder = rememberPageReorderState(state, vertical = false)
    val incoming = pages.map { it.id }
    // The key is the list of IDs, so an equal list in the same order does not restart settling.
    LaunchedEffect(incoming) { reorder.settle(incoming) }
    val shownIds = reorder.display(incoming) // live order while a drag is in progress
    val byId = pages.associateBy { it.id }
    // IDs from display that have no matching page are dropped rather than failing.
    val shown = shownIds.mapNotNull { byId[it] }
    val placement = tween<IntOffset>(durationMillis = motionMs(), easing = TordetiaEase)

    // Bring the sheet before the current page into view once there are pages.
    LaunchedEffect(pages.isNotEmpty()) {
        val idx = pages.indexOfFirst { it.id == currentPageId }
        // A missing page (-1) or the first page (0) leaves the strip at its start. Otherwise the
        // previous sheet is scrolled to the front so it shows before the current one.
        if (idx > 0) state.scrollToItem(idx - 1)
    }

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.Center) {
        LazyRow(
            state = state,
            modifier = Modifier
                .fillMaxWidth()
                .wheelScrollsSideways(state, scope)
                .reorderPages(reorder, shownIds, onReorder),
            contentPadding = PaddingValues(horizontal = PageGutter, vertical = Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Keying by page ID lets animateItem and the reorder state follow a page as it moves
            // between positions.
            items(shown, key = { it.id }) { page ->
                val isDragged = reorder.draggingId == page.id
                // The strip is horizontal, so the dragged thumbnail moves along X while skipping
                // placement animation.
                val itemMod =
                    if (isDragged) {
                        // The dragged thumbnail is drawn above the others and follows the drag offset.
                        Modifier
                            .zIndex(1f)
                            .graphicsLayer { translationX = reorder.translation }
                    } else {
                        // Only placement animates, with no fades.
                        Modifier.animateItem(
                            fadeInSpec = null,
                            placementSpec = placement,
                            fadeOutSpec = null
                        )
                    }
                Box(modifier = itemMod) {
                    ThumbnailSheet(
                        page = page,
                        selected = page.id == currentPageId,
                        lifted = isDragged,
                        onOpen = { onOpenPage(page.id) },
                    )
                }
            }
            item {
                AddPageCard(
                    onAddPage = onAddPage,
                    modifier = Modifier.width(SHEET_WIDTH).height(SHEET_HEIGHT),
                )
            }
        }
        // The slider, styled in the palette (sliderStyle).
        Spacer(Modifier.height(Spacing.sm))
        HorizontalScrollbar(
            adapter = rememberScrollbarAdapter(state),
            style = sliderStyle(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = PageGutter),
        )
    }
}

// One thumbnail sheet: the page title and the start of its plain text in a framed Surface that
// outlines the current page and lifts while dragged.
@Composable
fun ThumbnailSheet(
    page: Page,
    selected: Boolean,
    lifted: Boolean,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Surface(
        onClick = onOpen,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            width = if (selected) 2.dp else 1.dp,
            color = if (selected) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.outlineVariant,
        ),
        // A dragged sheet rises off the strip.
        modifier = modifier
            .then(if (lifted) Modifier.paperShadow(24.dp, MaterialTheme.shapes.large) else Modifier)
            .width(SHEET_WIDTH)
            .height(SHEET_HEIGHT),
    ) {
        Column(Modifier.padding(Spacing.md)) {
            Text(
                page.title.ifBlank { "Untitled" },
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurface,
            )
            Spacer(Modifier.height(Spacing.xs))
            // Only the first 400 characters are handed to Text, which bounds the text laid out for
            // a twelve-line preview.
            Text(
                text = page.bodyContent.take(400),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 12,
                overflow = TextOverflow.Ellipsis,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Pages mode: one full-size sheet per page in a vertical scroll column, a "new page" card at the
// tail, and a scrollbar pinned to the end.
@Composable
private fun PageStack(
    pages: List<Page>,
    currentPageId: String,
    onOpenPage: (String) -> Unit,
    onAddPage: () -> Unit,
    onReorder: (List<String>) -> Unit,
    modifier: Modifier = Modifier,
) {
    val state = rememberLazyListState()
    // Vertical reordering.
    val reorder = rememberPageReorderState(state, vertical = true)
    val incoming = pages.map { it.id }
    LaunchedEffect(incoming) { reorder.settle(incoming) }
    val shownIds = reorder.display(incoming) // live order while a drag is in progress
    val byId = pages.associateBy { it.id }
    val shown = shownIds.mapNotNull { byId[it] }
    val placement = tween<IntOffset>(durationMillis = motionMs(), easing = TordetiaEase)

    // Bring the current page into view once there are pages.
    LaunchedEffect(pages.isNotEmpty()) {
        val idx = pages.indexOfFirst { it.id == currentPageId }
        // Index 0 is already in view and -1 means the page is absent; both skip the scroll.
        if (idx > 0) state.scrollToItem(idx)
    }

    Box(modifier = modifier.fillMaxWidth()) {
        LazyColumn(
            state = state,
            modifier = Modifier.fillMaxSize().reorderPages(reorder, shownIds, onReorder),
            contentPadding = PaddingValues(
                start = PageGutter,
                end = PageGutter + 14.dp, // slider lane
                top = Spacing.sm,
                bottom = Spacing.xl,
            ),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Numbers come from the displayed order, so during a drag the labels follow the live
            // position rather than the stored one.
            itemsIndexed(shown, key = { _, p -> p.id }) { i, page ->
                val isDragged = reorder.draggingId == page.id
                // The dragged page skips the placement animation so it tracks the drag instead of
                // tweening.
                val itemMod =
                    if (isDragged) {
                        // The dragged page is drawn above the others and follows the drag offset.
                        Modifier
                            .zIndex(1f)
                            .graphicsLayer { translationY = reorder.translation }
                    } else {
                        // Fades stay off and only placement animates.
                        Modifier.animateItem(
                            fadeInSpec = null,
                            placementSpec = placement,
                            fadeOutSpec = null
                        )
                    }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .widthIn(max = PAGE_MAX_WIDTH)
                        .then(itemMod),
                ) {
                    FullPage(
                        page = page,
                        number = i + 1,
                        total = shown.size,
                        selected = page.id == currentPageId,
                        lifted = isDragged,
                        onOpen = { onOpenPage(page.id) },
                    )
                }
            }
            item {
                AddPageCard(
                    onAddPage = onAddPage,
                    modifier = Modifier
                        .widthIn(max = PAGE_MAX_WIDTH)
                        .fillMaxWidth()
                        .height(120.dp),
                )
            }
        }
        VerticalScrollbar(
            adapter = rememberScrollbarAdapter(state),
            style = sliderStyle(),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .fillMaxHeight()
                .padding(end = 2.dp, top = Spacing.sm, bottom = Spacing.sm),
        )
    }
}

// One document page as a reading preview: a label with the page number, then the page's own text
// in the document style on ruled lines (pagePreview), with notes when the text continues or the
// page also carries handwriting.
@Composable
fun FullPage(
    page: Page,
    number: Int,
    total: Int,
    selected: Boolean,
    lifted: Boolean,
    onOpen: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed by page ID and the stored strings, not the Page instance.
    val preview = remember(page.id, page.body, page.bodyContent) { pagePreview(page) }
    val accent = MaterialTheme.colorScheme.primary
    // Rebuilt when the spans or the accent change, so a theme switch recolours the marks.
    val body = remember(preview.spans, accent) { documentAnnotated(preview.spans, accent) }
    // Captured at onTextLayout and read by ruledLines.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    val rule = documentRuleColor()
    Column(
        modifier = modifier.widthIn(max = PAGE_MAX_WIDTH).fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
    ) {
        // Page number, plus "you are here" and handwriting cues.
        Text(
            text = buildString {
                append("Page $number of $total")
                if (selected) append(" · you are here")
                if (preview.handwritten) append(" · handwriting")
            },
            style = MaterialTheme.typography.labelMedium,
            color = if (selected) accent else MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = Spacing.xxs, bottom = Spacing.xs),
        )
        Surface(
            onClick = onOpen,
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(
                width = if (selected) 2.dp else 1.dp,
                color = if (selected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.outlineVariant,
            ),
            modifier = Modifier.fillMaxWidth().paperShadow(if (lifted) 28.dp else 10.dp),
        ) {
            // PAGE_PAD_H is also passed to ruledLines. Changing the horizontal padding here
            // without it misaligns the rules with the text.
            Column(Modifier.padding(horizontal = PAGE_PAD_H, vertical = 40.dp)) {
                Text(
                    page.title.ifBlank { "Untitled" },
                    style = MaterialTheme.typography.headlineMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(Spacing.md))
                // One text element for both the body and the placeholder, ruled either way.
                val empty = preview.spans.toPlainText().isBlank()
                Text(
                    text = when {
                        !empty -> body

                        // Handwriting takes precedence over the plain empty-page placeholder.
                        preview.handwritten -> AnnotatedString("Handwritten — open the page to see the ink.")

                        else -> AnnotatedString("Empty page — click to start writing.")
                    },
                    // At least 160dp tall, so a short page still shows its ruled lines.
                    modifier = Modifier.fillMaxWidth()
                        .heightIn(min = 160.dp)
                        .ruledLines({ layout }, rule, PAGE_PAD_H),
                    onTextLayout = { layout = it },
                    // The placeholder is shown in the outline colour.
                    style = if (empty) {
                        documentTextStyle().copy(color = MaterialTheme.colorScheme.outline)
                    } else {
                        documentTextStyle()
                    },
                )
                // truncated needs text longer than maxChars, so this note never appears under a
                // placeholder.
                if (preview.truncated) {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(
                        "Continues — open the page to read the rest.",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Shown only beside real text. When the page is empty, the placeholder above
                // already mentions the ink.
                if (preview.handwritten && !empty) {
                    Spacer(Modifier.height(Spacing.xs))
                    Text(
                        "This page also has handwriting — open it to see the ink.",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

// Derives a page's reading preview from its canvas model: the text of every box without an embed,
// in reading order (top-to-bottom, then left-to-right), joined by line breaks into one block. A
// page with no box text falls back to its bodyContent. Text longer than `maxChars` is cut at the
// last line break when that lies past half the limit, otherwise at `maxChars`; the cut is a
// [RichText] range inside the span model, so marks survive up to the cut. The preview counts as
// handwritten when the decoded model holds strokes.
internal fun pagePreview(page: Page, maxChars: Int = 3000): PagePreview {
    // A body that fails to decode gives null content. The page then has no boxes and no strokes,
    // so it falls through to the bodyContent fallback and is never marked handwritten.
    val content = runCatching { CanvasBox.deserializeContent(page.body) }.getOrNull()
    val boxes = content?.boxes.orEmpty()
        .filter { it.embed == null }
        .sortedWith(compareBy(CanvasBox::y, CanvasBox::x))
    val pieces = buildList {
        // Boxes whose text is empty are skipped entirely, so the line-break separator only ever
        // sits between two boxes that have text. There is no leading or trailing break.
        for (box in boxes) if (box.spans.toPlainText().isNotEmpty()) {
            if (isNotEmpty()) add(TextSpan("\n"))
            addAll(box.spans)
        }
    }
    var spans = RichText.normalize(pieces)
    // The fallback applies only when the boxes give nothing but whitespace. The truncation below
    // then measures the trimmed bodyContent.
    if (spans.toPlainText().isBlank() && page.bodyContent.isNotBlank()) {
        spans = listOf(TextSpan(page.bodyContent.trim()))
    }
    val flat = spans.toPlainText()
    val truncated = flat.length > maxChars
    if (truncated) {
        // lastIndexOf searches backwards starting at index maxChars, so only a line break inside
        // the limit can be chosen. With no break at all it returns -1, which fails the test below
        // and cuts at maxChars.
        val newline = flat.lastIndexOf('\n', maxChars)
        // Cut at the break only when it keeps more than half the limit. With maxChars 3000, a
        // break at 2100 cuts there and drops the break itself; a break at 900 is ignored and the
        // cut falls at 3000, mid-line.
        val cut = if (newline > maxChars / 2) newline else maxChars
        // Deleting from cut to the end inside the span model keeps the marks on the text that
        // remains. Normalizing afterwards tidies the spans the deletion shortened.
        spans = RichText.replaceRange(spans, cut, flat.length, "").let(RichText::normalize)
    }
    return PagePreview(spans, truncated, handwritten = content?.strokes?.isNotEmpty() == true)
}

/**
 * The caller sizes the card. Its content fills that size and centres the icon and label.
 */
@Composable
private fun AddPageCard(onAddPage: () -> Unit, modifier: Modifier = Modifier) {
    Surface(
        onClick = onAddPage,
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = modifier,
    ) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Outlined.Add, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(Spacing.xxs))
            Text(
                "New page",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
