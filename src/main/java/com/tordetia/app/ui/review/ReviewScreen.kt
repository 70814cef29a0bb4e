/*
 * Builds the Review screen from four view-model flows: cards, decks, documents and per-document
 * question counts. Each composition first works out per-deck due and total counts. Those numbers
 * then drive a summary card, a grid of deck tiles, an exam-practice list and a study-tools row.
 * Cards with no deck are counted under a private sentinel key, so they get their own tile and open
 * like a deck. Every action navigates through the NavHostController. Practice rows also write a
 * saved-state key after navigating, so the material screen opens on its questions tab.
 */
package com.tordetia.app.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.GroupRow
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.ScrollbarColumn
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.paper.DocumentGlyph
import com.tordetia.app.ui.paper.IndexCardStack
import com.tordetia.app.ui.paper.StudyObject
import com.tordetia.app.ui.paper.SubjectMarker
import com.tordetia.app.ui.paper.WorkspaceGlyph
import com.tordetia.app.ui.paper.docKindOf
import com.tordetia.app.ui.paper.IndexCardShape
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.ListMaxWidth
import com.tordetia.app.ui.theme.NotebookColors
import com.tordetia.app.ui.theme.PageGutter

/**
 * Sentinel that stands in for a null deckId in the count maps and is passed to
 * Routes.flashcardsDeck as if it were a deck id. A real deck with this exact id would have its
 * counts merged with the loose cards.
 */
private const val INBOX = "__inbox"

/** Saved-state key telling the material screen which tab to open. */
const val OPEN_MATERIAL_TAB = "openMaterialTab"

/** Review: flashcard decks with what is due, and exam-practice questions per material. */
@Composable
fun ReviewScreen(
    navController: NavHostController,
    viewModel: ReviewViewModel = viewModel(factory = ReviewViewModel.factory(appContainer())),
) {
    // cards is nullable and null is handled apart from an empty list: the summary texts show a
    // single space and neither button appears until a list arrives.
    val cards by viewModel.cards.collectAsState()
    val decks by viewModel.decks.collectAsState()
    val documents by viewModel.documents.collectAsState()
    val counts by viewModel.questionCounts.collectAsState()

    // Read once so that due, nextDue and untilLabel all compare against the same instant. It is
    // not Compose state, so labels only refresh when something else triggers recomposition.
    val now = System.currentTimeMillis()
    val all = cards.orEmpty()
    // Example: cards (deck A, due), (deck A, not due) and (no deck, due) give dueByDeck {A=1,
    // __inbox=1} and totalByDeck {A=2, __inbox=1}. Decks with nothing due are absent from
    // dueByDeck, which is why later lookups fall back to 0.
    val dueByDeck = all.filter { it.nextReviewAt <= now }.groupingBy { it.deckId ?: INBOX }.eachCount()
    val totalByDeck = all.groupingBy { it.deckId ?: INBOX }.eachCount()
    val due = dueByDeck.values.sum()
    // Earliest future review time, or null when no card is scheduled after now.
    val nextDue = all.filter { it.nextReviewAt > now }.minOfOrNull { it.nextReviewAt }
    // Pairs each count with its document, in the order of counts. Counts whose documentId matches
    // no loaded document are dropped.
    val practice = counts.mapNotNull { c ->
        documents.find { it.id == c.documentId }?.let { it to c.count }
    }

    ScrollbarColumn(modifier = Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = ListMaxWidth).fillMaxWidth().padding(horizontal = PageGutter)) {
        ScreenHeader(
            title = "Review",
            subtitle = "Cards come back when they're due. Practice questions stay with the material they came from.",
            workspace = Workspace.REVIEW,
        )

        Spacer(Modifier.height(Spacing.md))
        IndexCardStack(
            modifier = Modifier.fillMaxWidth().height(188.dp),
            headRule = 58.dp,
            ruleSpacing = 26.dp,
        ) {
        Row(Modifier.fillMaxSize()) {
            Column(Modifier.weight(1f)) {
                Text(
                    text = when {
                        // Branch order matters: the null check comes first, so an unloaded list
                        // never reads as "No flashcards yet".
                        cards == null -> " "
                        // Singular only for exactly one card, so 1 gives "1 card due" and 0 never
                        // reaches this branch.
                        due > 0 -> "$due card${if (due == 1) "" else "s"} due"
                        all.isNotEmpty() -> "No cards due"
                        else -> "No flashcards yet"
                    },
                    style = MaterialTheme.typography.headlineMedium,
                    color = if (due > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
                Spacer(Modifier.height(Spacing.lg))
                Text(
                    text = when {
                        cards == null -> " "
                        due > 0 -> "Grade each card as you go; the ones you find hard come back sooner."
                        // Only reached when nothing is due. nextDue is then the soonest upcoming
                        // card, formatted relative to the same now.
                        nextDue != null -> "Next card is due ${untilLabel(nextDue, now)}."
                        else -> "Make a deck from your notes or from a material to start."
                    },
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 26.sp,
                )
            }
            Spacer(Modifier.width(Spacing.md))
            // Picks the deck holding the most due cards, so "Do review" opens the deck with the
            // largest backlog.
            val mostDueDeckId = dueByDeck.maxByOrNull { it.value }?.key ?: INBOX
            if (due > 0) {
                Button(
                    onClick = { navController.navigate(Routes.flashcardsDeck(mostDueDeckId)) },
                    shape = MaterialTheme.shapes.small,
                ) { Text("Do review") }
            } else if (cards != null && all.isEmpty()) {
                Button(
                    onClick = { navController.navigate("flashcards") },
                    shape = MaterialTheme.shapes.small,
                ) { Text("Make a deck") }
            }
        }
        }    // IndexCardStack

        // The section appears if there is at least one deck or at least one card outside every
        // deck.
        if (decks.isNotEmpty() || (totalByDeck[INBOX] ?: 0) > 0) {
            Spacer(Modifier.height(Spacing.xl))
            Row(verticalAlignment = Alignment.CenterVertically) {
                SectionLabel("Decks", Modifier.weight(1f))
                TextButton(onClick = { navController.navigate("flashcards") }) { Text("Manage") }
            }
            Spacer(Modifier.height(Spacing.sm))
            // Blank titles get a placeholder. The loose-card tile is appended last with colorIndex
            // -1, which DeckStack turns into the outline colour.
            val tiles = decks.map { Triple(it.id, it.title.ifBlank { "Untitled deck" }, it.colorIndex) }
                .let { if ((totalByDeck[INBOX] ?: 0) > 0) it + Triple(INBOX, "Cards not in a deck", -1) else it }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                val gap = Spacing.lg
                // Dp divided by Dp gives a plain number, truncated and clamped to 1..4 columns of
                // at least 230dp. Example with a 16dp gap: a 740dp width gives 756/246 = 3.07, so
                // 3 columns.
                val columns = (((maxWidth + gap) / (230.dp + gap)).toInt()).coerceIn(1, 4)
                // Shares the width left after the gaps equally. Continuing the example: (740 - 32)
                // / 3 = 236dp per tile.
                val tileWidth = (maxWidth - gap * (columns - 1)) / columns
                Column(verticalArrangement = Arrangement.spacedBy(Spacing.lg)) {
                    // The final chunk may be short. Its tiles keep the same width and sit at the
                    // start of the row.
                    tiles.chunked(columns).forEach { rowTiles ->
                        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                            rowTiles.forEach { (id, title, color) ->
                                val n = totalByDeck[id] ?: 0
                                val deckDue = dueByDeck[id] ?: 0
                                DeckStack(
                                    title = title, colorIndex = color, total = n, due = deckDue,
                                    onClick = { navController.navigate(Routes.flashcardsDeck(id)) },
                                    modifier = Modifier.width(tileWidth).height(132.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(Spacing.xl))
        SectionLabel("Exam practice")
        Spacer(Modifier.height(Spacing.xs))
        // Empty when there are no counts or when none of them matched a loaded document.
        if (practice.isEmpty()) {
            Panel(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    WorkspaceGlyph(Workspace.MATERIALS, size = 44.dp)
                    Spacer(Modifier.width(Spacing.sm))
                    Text(
                        "Open a material and use its Questions tab to write exam-style questions " +
                            "from the parts you're revising. They're marked against a mark scheme.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(Spacing.sm))
                    OutlinedButton(
                        onClick = { navController.navigate("materials") },
                        shape = MaterialTheme.shapes.small,
                    ) { Text("Open materials") }
                }
            }
        } else {
            ListGroup {
                // navigate runs before the saved-state write, so currentBackStackEntry is already
                // the new material entry and receives OPEN_MATERIAL_TAB. Swapping the two calls
                // would write the key onto the Review entry instead.
                practice.forEachIndexed { index, (doc, n) ->
                    GroupRow(
                        title = doc.displayName,
                        subtitle = "$n practice question${if (n == 1) "" else "s"}",
                        leading = { DocumentGlyph(kind = docKindOf(doc.displayName), size = 36.dp) },
                        onClick = {
                            navController.navigate(Routes.material(doc.id))
                            navController.currentBackStackEntry?.savedStateHandle?.set(OPEN_MATERIAL_TAB, "QUESTIONS")
                        },
                    )
                    // Dividers go only between rows, never after the last one.
                    if (index < practice.lastIndex) GroupDivider(60.dp)
                }
            }
        }

        Spacer(Modifier.height(Spacing.xl))
        SectionLabel("Study tools")
        Spacer(Modifier.height(Spacing.xs))
        ListGroup {
            GroupRow(
                title = "Study with AI",
                subtitle = "Chat with a tutor that answers from your notes",
                leading = { WorkspaceGlyph(Workspace.REVIEW, size = 34.dp) },
                onClick = { navController.navigate("study") },
            )
        }

        Spacer(Modifier.height(Spacing.xl))
        }
        }
    }
}

/**
 * Draws one deck tile as a stack of index cards, with a colour marker, the title, a card count and
 * either a due badge or "None due".
 */
@Composable
private fun DeckStack(
    title: String,
    colorIndex: Int,
    total: Int,
    due: Int,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A negative index marks the loose-card tile and uses the theme outline colour instead of a
    // notebook colour.
    val accent = if (colorIndex < 0) {
        MaterialTheme.colorScheme.outline
    } else {
        // mod always returns a non-negative remainder, so any index maps into the palette. With
        // eight colours, index 9 gives colour 1.
        NotebookColors[colorIndex.mod(NotebookColors.size)]
    }
    // StudyObject supplies the lift value, which is handed on to IndexCardStack.
    StudyObject(onClick, modifier, IndexCardShape, false, 2.dp) { lift ->
        IndexCardStack(
            modifier = Modifier.fillMaxSize(),
            lift = lift,
            behind = if (total > 1) 2 else 0,
            headRule = 44.dp,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Column(Modifier.fillMaxSize()) {
                Row(Modifier.height(24.dp), verticalAlignment = Alignment.CenterVertically) {
                    SubjectMarker(color = accent, height = 16.dp)
                    Spacer(Modifier.width(Spacing.xs))
                    Text(
                        title,
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // Takes the remaining height, pushing the count row to the bottom edge of the
                // tile.
                Spacer(Modifier.weight(1f))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "$total card${if (total == 1) "" else "s"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    // A due count shows as a filled primary-colour pill. Otherwise a muted "None
                    // due" keeps the row the same shape.
                    if (due > 0) {
                        Text(
                            "$due due",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onPrimary,
                            modifier = Modifier
                                .background(MaterialTheme.colorScheme.primary, CircleShape)
                                .padding(horizontal = 10.dp, vertical = 3.dp),
                        )
                    } else {
                        Text(
                            "None due",
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Turns a future timestamp into a coarse relative label. It is only called with at later than now,
 * so minutes is never negative.
 */
private fun untilLabel(at: Long, now: Long): String {
    // Integer division truncates, so 119 seconds counts as 1 minute.
    val minutes = (at - now) / 60_000
    return when {
        // Anything under a minute still reads "in 1 min" rather than "in 0 min".
        minutes < 60 -> "in ${minutes.coerceAtLeast(1)} min"
        // Whole hours, truncated: 90 minutes gives "in 1 h" and 1439 minutes gives "in 23 h".
        minutes < 24 * 60 -> "in ${minutes / 60} h"
        // Any gap from 24 up to 48 hours reads "tomorrow", whatever the calendar day. 50 hours
        // falls to the next branch and gives "in 2 days".
        minutes < 48 * 60 -> "tomorrow"
        else -> "in ${minutes / (24 * 60)} days"
    }
}
