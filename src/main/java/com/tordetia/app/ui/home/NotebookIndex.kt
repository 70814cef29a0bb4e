/*
 * Wraps a screen's content with a notebook outline sidebar and draws that outline as a collapsible
 * tree of notebooks, sections and pages. NotebookIndexFrame measures the window and, when there is
 * room, puts either the full index or a narrow rail beside the content, switching between them
 * through the shared flag NotebookIndexState.open. NotebookIndex collects notebooks, sections and
 * pages from its view model, groups and sorts the children per parent, and emits one keyed
 * lazy-list item per visible row. Each row is an IndexLine, and empty levels get an IndexNote.
 * Tapping a row navigates by route.
 */
package com.tordetia.app.ui.home

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.List
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.db.Page
import com.tordetia.app.data.db.Section
import com.tordetia.app.ui.common.Motion
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.focusRing
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.ui.common.motionDuration
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.TordetiaEase
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.NotebookColors
import com.tordetia.app.ui.navigation.appContainer

/**
 * The notebook outline. Notebooks carry a spine marker in their colour; sections are indented under them;
 * pages render as quiet leaves under their section. Selection is the tinted row.
 *
 * [NotebookIndexFrame] shows the outline as a fixed sidebar (or a collapsed rail) once the window is wide enough.
 */
private val IndexRoomFor = 1000.dp
/**
 * Fixed width of the open outline; the content takes whatever width is left.
 */
private val IndexWidth = 268.dp

@Composable
fun NotebookIndexFrame(
    navController: NavHostController,
    notebookId: String?,
    sectionId: String?,
    content: @Composable () -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The sidebar and rail appear only from 1000dp up; at 999dp the content fills the whole
        // row, and NotebookIndexState.open keeps its value for when the window widens again.
        val room = maxWidth >= IndexRoomFor
        Row(Modifier.fillMaxSize()) {
            // Narrow windows show only the content.
            if (room) {
                if (NotebookIndexState.open) {
                    NotebookIndex(
                        navController = navController,
                        notebookId = notebookId,
                        sectionId = sectionId,
                        onHide = { NotebookIndexState.open = false },
                        modifier = Modifier
                            .width(IndexWidth)
                            .fillMaxHeight(),
                    )
                } else {
                    // The rail's button sets the same shared flag that the index's hide button
                    // clears, so the two swap places.
                    IndexRail { NotebookIndexState.open = true }
                }
            }
            // weight(1f) gives the content the width left after the 268dp index or the 52dp rail,
            // or the full width on narrow windows.
            Box(Modifier.weight(1f).fillMaxHeight()) { content() }
        }
    }
}

/** The collapsed index: a narrow rail with a button to bring the outline back. */
@Composable
private fun IndexRail(onShow: () -> Unit) {
    val paper = LocalPaperColors.current
    Column(
        modifier = Modifier
            .width(52.dp)
            .fillMaxHeight()
            .background(paper.paper)
            .drawBehind {
                // A one-pixel-wide rule down the right edge separates the rail from the content,
                // as the open index does.
                drawLine(paper.paperLine, Offset(size.width, 0f), Offset(size.width, size.height), 1.dp.toPx())
            }
            .padding(top = Spacing.sm),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TooltipIconButton("Show notebook index", onShow) {
            Icon(Icons.Outlined.List, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun NotebookIndex(
    navController: NavHostController,
    notebookId: String?,
    sectionId: String?,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: NotebookIndexViewModel = viewModel(factory = NotebookIndexViewModel.factory(appContainer())),
) {
    val paper = LocalPaperColors.current
    val notebooks by viewModel.notebooks.collectAsState()
    val sections by viewModel.sections.collectAsState()
    val pages by viewModel.pages.collectAsState()
    // The active notebook comes from the route, or else from the section being shown; it is null
    // when neither id matches, so no notebook opens by default.
    val currentNotebook = notebookId ?: sections.firstOrNull { it.id == sectionId }?.notebookId

    // Explicit row toggles; rows without an entry fall back to being open along the active branch.
    val openNotebooks = remember { mutableStateMapOf<String, Boolean>() }
    // Each map holds only the rows the user has toggled; a missing key means "follow the default",
    // so the tree opens along whatever is navigated to.
    val openSections = remember { mutableStateMapOf<String, Boolean>() }
    // The grouping is recomputed only when the collected sections list changes. Sections sort by
    // position, and ties are broken by createdAt, so equal positions still have a stable order.
    val sectionsOf = remember(sections) {
        sections.groupBy { it.notebookId }.mapValues { (_, value) ->
            value.sortedWith(compareBy<Section>({ it.position }, { it.createdAt }))
        }
    }
    // Pages are grouped by section and sorted the same way as sections, by position and then
    // createdAt.
    val pagesOf = remember(pages) {
        pages.groupBy { it.sectionId }.mapValues { (_, value) -> value.sortedWith(compareBy<Page>({ it.position }, { it.createdAt })) }
    }
    // launchSingleTop stops a tap on the destination already on top from pushing a second copy of
    // it.
    val go: (String) -> Unit = { route ->
        navController.navigate(route) { launchSingleTop = true }
    }

    Column(
        modifier = modifier
            .background(paper.paper)
            .drawBehind {
                // The second rule at 28dp sits on the right edge of the 28dp marker column that
                // each IndexLine reserves, so the markers stay left of this margin.
                drawLine(paper.paperLine, Offset(size.width, 0f), Offset(size.width, size.height), 1.dp.toPx())
                drawLine(
                    paper.margin,
                    Offset(28.dp.toPx(), 0f),
                    Offset(28.dp.toPx(), size.height),
                    1.dp.toPx(),
                )
            },
        horizontalAlignment = Alignment.Start,
    ) {
        // Header: the title stays put while the tree scrolls.
        Row(
            Modifier.fillMaxWidth().padding(start = 40.dp, top = Spacing.xs, end = Spacing.xxs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Notebook index",
                Modifier.weight(1f).semantics { heading() },
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleSmall,
            )
            TooltipIconButton("Hide notebook index", onHide) {
                Icon(Icons.Outlined.Close, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        HorizontalDivider(color = paper.rule)
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = Spacing.lg)) {
            // Rows are built eagerly here, so reading the open maps inside this block makes the
            // list rebuild whenever a toggle changes.
            notebooks.forEach { notebook ->
                val notebookColor = NotebookColors[notebook.colorIndex.mod(NotebookColors.size)]
                // An explicit toggle wins over the default. Because the stored value is the
                // negation of what is shown, once a notebook is toggled it no longer follows
                // navigation.
                val notebookOpen = openNotebooks[notebook.id] ?: (notebook.id == currentNotebook)
                // Keys are prefixed by row kind so that a notebook, a section and a page that
                // share an id cannot clash; LazyColumn requires its keys to be unique.
                item(key = "nb:${notebook.id}") {
                    IndexLine(
                        label = notebook.name,
                        depth = 0,
                        marker = notebookColor,
                        selected = notebook.id == notebookId && sectionId == null,
                        onClick = { go(Routes.notebook(notebook.id)) },
                        strong = true,
                        expanded = notebookOpen,
                        expandLabel = if (notebookOpen) "Hide sections of ${notebook.name}" else "Show sections of ${notebook.name}",
                        onExpand = { openNotebooks[notebook.id] = !notebookOpen },
                    )
                }
                if (notebookOpen) {
                    val notebookSections = sectionsOf[notebook.id].orEmpty()
                    // An open notebook with no sections shows a hint at section depth instead of
                    // showing nothing.
                    if (notebookSections.isEmpty()) item(key = "nb-empty:${notebook.id}") {
                        IndexNote("No sections yet — press + to create one.", depth = 1)
                    }
                    notebookSections.forEach { section ->
                        val sectionOpen = openSections[section.id] ?: (section.id == sectionId)
                        item(key = "sec:${section.id}") {
                            IndexLine(
                                label = section.name,
                                depth = 1,
                                marker = notebookColor.copy(alpha = 0.55f),
                                selected = section.id == sectionId,
                                onClick = { go(Routes.section(section.id)) },
                                expanded = sectionOpen,
                                expandLabel = if (sectionOpen) "Hide pages in ${section.name}" else "Show pages in ${section.name}",
                                onExpand = { openSections[section.id] = !sectionOpen },
                            )
                        }
                        if (sectionOpen) {
                            val sectionPages = pagesOf[section.id].orEmpty()
                            if (sectionPages.isEmpty()) item(key = "sec-empty:${section.id}") {
                                IndexNote("No pages yet — press + to create one.", depth = 2)
                            }
                            sectionPages.forEach { page ->
                                item(key = "pg:${page.id}") {
                                    // Page rows are leaves. They pass no expanded value, so they
                                    // get no chevron, and they are never marked selected.
                                    IndexLine(
                                        label = page.title.ifBlank { "Untitled page" },
                                        depth = 2,
                                        marker = null,
                                        selected = false,
                                        onClick = { go(Routes.page(page.id)) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun IndexLine(
    label: String,
    depth: Int,
    marker: Color?,
    selected: Boolean,
    onClick: () -> Unit,
    strong: Boolean = false,
    // Rows with children carry a chevron (expanded or collapsed); leaves pass null.
    expanded: Boolean? = null,
    expandLabel: String = "",
    onExpand: () -> Unit = {},
) {
    val interaction = remember { MutableInteractionSource() }
    // Hover comes from the same interaction source that is passed to clickable and focusRing, so
    // hover, keyboard focus and clicks share one state.
    val hovered by interaction.collectIsHoveredAsState()
    // Selection takes priority over hover; a hovered row uses half the selected tint, and any
    // other row is transparent.
    val targetBg = when {
        selected -> MaterialTheme.colorScheme.primaryContainer
        hovered -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
        else -> Color.Transparent
    }
    // The background animates between these targets over the HOVER motion duration. It stands in
    // for the ripple, which clickable suppresses with indication = null.
    val bg by animateColorAsState(targetBg, tween(motionDuration(Motion.HOVER), easing = TordetiaEase), label = "indexLine")
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 34.dp)
            .background(bg)
            .focusRing(interaction, RoundedCornerShape(4.dp))
            .handCursor()
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = onClick)
            .semantics { this.selected = selected },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 28dp column is reserved on every row, with or without a marker, so labels at the
        // same depth line up. Notebooks get a 5x18dp pill and sections a 4x12dp pill.
        Box(Modifier.width(28.dp), contentAlignment = Alignment.Center) {
            if (marker != null) Box(
                Modifier
                    .size(width = if (depth == 0) 5.dp else 4.dp, height = if (depth == 0) 18.dp else 12.dp)
                    .background(marker, CircleShape),
            )
        }
        // The indent grows 14dp per level: the gap is 12dp at depth 0, 26dp at depth 1 and 40dp at
        // depth 2, measured after the marker column.
        Spacer(Modifier.width(12.dp + indent(depth)))
        // Pages add a 4dp dot plus an 8dp gap, so a page label starts at 28 + 40 + 4 + 8 = 80dp.
        if (depth == 2) {
            Box(Modifier.size(4.dp).background(MaterialTheme.colorScheme.outline, CircleShape))
            Spacer(Modifier.width(8.dp))
        }
        Text(
            label,
            Modifier.weight(1f).padding(vertical = 6.dp),
            color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            fontWeight = if (strong || selected) FontWeight.SemiBold else FontWeight.Normal,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = if (depth == 2) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium,
        )
        // Rows without children still reserve a 30dp spacer where the chevron would be, so every
        // label ends at the same right edge.
        if (expanded != null) TooltipIconButton(expandLabel, onExpand, modifier = Modifier.size(30.dp)) {
            Icon(
                if (expanded) Icons.Outlined.ExpandMore else Icons.Outlined.ChevronRight,
                null,
                Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else Spacer(Modifier.width(30.dp))
        Spacer(Modifier.width(4.dp))
    }
}

/** Empty-state hint for a level with no children, aligned with the rows at [depth]. */
@Composable
private fun IndexNote(
    text: String,
    depth: Int,
) {
    // The start padding repeats IndexLine's marker column plus indent, so the text starts where
    // that level's row content starts: 54dp at depth 1 and 68dp at depth 2, where the page dots
    // sit.
    Text(
        text,
        Modifier.padding(start = 28.dp + 12.dp + indent(depth), top = 4.dp, bottom = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** One step of indentation per tree level. */
private fun indent(depth: Int): Dp = 14.dp * depth
