package com.tordetia.app.ui.review

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.db.Deck
import com.tordetia.app.data.db.Flashcard
import com.tordetia.app.data.repo.FlashcardPlanner
import com.tordetia.app.ui.common.ConfirmDeleteDialog
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.GroupRow
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.ScrollbarColumn
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.paper.IndexCardStack
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.ListMaxWidth
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.NotebookColors
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing

/** Deck key for cards with no deck, as ReviewScreen routes them. */
private const val INBOX_DECK = "__inbox"

/**
 * Flashcards: the decks, one open deck card by card with grading, and making a new deck from a
 * chosen part of the notes. [deckId] opens that deck straight away ("__inbox" = cards in no deck).
 */
@Composable
fun FlashcardsScreen(
    nav: NavHostController,
    deckId: String? = null,
    viewModel: FlashcardsViewModel = viewModel(factory = FlashcardsViewModel.factory(appContainer())),
) {
    val cards by viewModel.cards.collectAsState()
    val decks by viewModel.decks.collectAsState()
    LaunchedEffect(deckId) { viewModel.openDeck(deckId) }

    Box(Modifier.fillMaxSize()) {
        ScrollbarColumn(modifier = Modifier.fillMaxSize()) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Column(Modifier.widthIn(max = ListMaxWidth).fillMaxWidth().padding(horizontal = PageGutter)) {
                    val open = viewModel.openDeckId
                    if (open == null) {
                        DeckList(nav, viewModel, cards, decks)
                    } else {
                        DeckViewer(viewModel, open, cards, decks) {
                            // Opened from a route: back leaves the screen; opened here: back to the list.
                            if (deckId != null) nav.popBackStack() else viewModel.openDeck(null)
                        }
                    }
                    Spacer(Modifier.height(Spacing.xl))
                }
            }
        }
        if (viewModel.generation !is CardGeneration.Idle) {
            GenerationOverlay(viewModel.generation, viewModel::cancelGeneration, viewModel::finishGeneration)
        }
    }

    viewModel.pendingDeleteDeckId?.let { id ->
        val title = decks.firstOrNull { it.id == id }?.title?.ifBlank { "Untitled deck" } ?: "this deck"
        ConfirmDeleteDialog(
            title = "\"$title\"",
            message = "The deck and all its cards will be removed permanently.",
            onDismiss = { viewModel.pendingDeleteDeckId = null },
            onConfirm = { viewModel.deleteDeck(id) },
        )
    }
}

@Composable
private fun DeckList(nav: NavHostController, viewModel: FlashcardsViewModel, cards: List<Flashcard>, decks: List<Deck>) {
    val now = System.currentTimeMillis()
    val byDeck = cards.groupBy { it.deckId ?: INBOX_DECK }
    ScreenHeader(
        title = "Flashcards",
        onBack = { nav.popBackStack() },
        subtitle = "Open a deck to revise it, or make a new one from your notes.",
        workspace = Workspace.REVIEW,
    )
    Spacer(Modifier.height(Spacing.md))
    SectionLabel("Decks")
    Spacer(Modifier.height(Spacing.xs))
    val rows = decks.map { it.id to it } + if (byDeck.containsKey(INBOX_DECK)) listOf(INBOX_DECK to null) else emptyList()
    if (rows.isEmpty()) {
        Text("No decks yet.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        ListGroup {
            rows.forEachIndexed { index, (id, deck) ->
                val list = byDeck[id].orEmpty()
                val due = list.count { it.nextReviewAt <= now }
                GroupRow(
                    title = deck?.title?.ifBlank { "Untitled deck" } ?: "Cards not in a deck",
                    subtitle = "${list.size} card${if (list.size == 1) "" else "s"} · $due due",
                    leading = {
                        if (deck != null) {
                            DeckGlyph(
                                deck.shapeName,
                                NotebookColors[deck.colorIndex.mod(NotebookColors.size)],
                                Modifier.clickable { viewModel.cycleDeckShape(deck) },
                            )
                        } else {
                            DeckGlyph("SQUARE", MaterialTheme.colorScheme.outline)
                        }
                    },
                    onClick = { viewModel.openDeck(id) },
                    onChangeColor = deck?.let { { viewModel.cycleDeckColor(it, NotebookColors.size) } },
                    onDelete = deck?.let { { viewModel.pendingDeleteDeckId = it.id } },
                    deleteLabel = "Delete deck",
                )
                if (index < rows.lastIndex) GroupDivider()
            }
        }
    }
    Spacer(Modifier.height(Spacing.xl))
    GeneratePanel(viewModel)
}

/** Picks the pages, the topic and the card count, then starts a generation. */
@Composable
private fun GeneratePanel(viewModel: FlashcardsViewModel) {
    val cardsLeft by viewModel.cardsLeft.collectAsState()
    val scope = viewModel.scope
    val selected = viewModel.selectedPageIds
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionLabel("Make a deck from your notes", Modifier.weight(1f))
        TextButton(onClick = viewModel::refreshScope) { Text("Refresh") }
    }
    Spacer(Modifier.height(Spacing.xs))
    Panel(Modifier.fillMaxWidth()) {
        Text(scopeSummary(scope, selected), style = MaterialTheme.typography.titleSmall)
        Spacer(Modifier.height(Spacing.xs))
        ScopeLine("All notebooks", 0, triState(scope.allPageIds(), selected), viewModel::toggleAll)
        scope.forEach { nb ->
            ScopeLine(nb.name, 1, triState(nb.pageIds, selected)) { viewModel.toggleNotebook(nb.id) }
            nb.sections.forEach { sec ->
                ScopeLine(sec.name, 2, triState(sec.pageIds, selected)) { viewModel.toggleSection(sec.id) }
                sec.pages.forEach { page ->
                    ScopeLine(
                        page.title.ifBlank { "Untitled page" } + if (page.hasText) "" else " (little text)",
                        3,
                        if (page.id in selected) Tri.ALL else Tri.NONE,
                    ) { viewModel.togglePage(page.id) }
                }
            }
        }
        Spacer(Modifier.height(Spacing.sm))
        OutlinedTextField(
            value = viewModel.topic,
            onValueChange = { viewModel.topic = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Focus on (optional)") },
            singleLine = true,
        )
        Spacer(Modifier.height(Spacing.sm))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
            FlashcardPlanner.CARD_CHOICES.forEach { n ->
                FilterChip(selected = viewModel.cardCount == n, onClick = { viewModel.cardCount = n }, label = { Text("$n cards") })
            }
        }
        cardsLeft?.let {
            Text(
                "$it card${if (it == 1) "" else "s"} left this week",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        viewModel.error?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(Spacing.sm))
        Button(onClick = viewModel::generate, enabled = !viewModel.busy, shape = MaterialTheme.shapes.small) { Text("Make cards") }
    }
}

@Composable
private fun ScopeLine(label: String, depth: Int, state: Tri, onToggle: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = (depth * 20).dp), verticalAlignment = Alignment.CenterVertically) {
        TriStateCheckbox(
            state = when (state) {
                Tri.ALL -> ToggleableState.On
                Tri.SOME -> ToggleableState.Indeterminate
                Tri.NONE -> ToggleableState.Off
            },
            onClick = onToggle,
        )
        Text(label, style = if (depth < 3) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall)
    }
}

/** One deck, a card at a time: reveal the answer, grade it, step through the queue. */
@Composable
private fun DeckViewer(viewModel: FlashcardsViewModel, deckId: String, cards: List<Flashcard>, decks: List<Deck>, onBack: () -> Unit) {
    val reviewIncluded by viewModel.reviewIncluded.collectAsState()
    val deck = decks.firstOrNull { it.id == deckId }
    // The queue keeps the order cards were made in, so grading a card doesn't move it.
    val queue = cards.filter { (it.deckId ?: INBOX_DECK) == deckId }.sortedBy { it.createdAt }
    val now = System.currentTimeMillis()
    ScreenHeader(
        title = deck?.title?.ifBlank { "Untitled deck" } ?: "Cards not in a deck",
        onBack = onBack,
        subtitle = "${queue.size} card${if (queue.size == 1) "" else "s"} · ${queue.count { it.nextReviewAt <= now }} due",
        workspace = Workspace.REVIEW,
    ) {
        if (deck != null) {
            TextButton(onClick = { viewModel.pendingDeleteDeckId = deck.id }) {
                Text("Delete deck", color = MaterialTheme.colorScheme.error)
            }
        }
    }
    Spacer(Modifier.height(Spacing.md))
    if (queue.isEmpty()) {
        Text("This deck has no cards.", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    val index = viewModel.cardIndex.coerceIn(0, queue.lastIndex)
    val card = queue[index]
    var revealed by remember(card.id) { mutableStateOf(false) }
    Text("Card ${index + 1} of ${queue.size}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Spacer(Modifier.height(Spacing.xs))
    IndexCardStack(Modifier.fillMaxWidth().heightIn(min = 220.dp).clickable { revealed = !revealed }) {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(card.question, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            Spacer(Modifier.height(Spacing.md))
            if (revealed) {
                Text(card.answer, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.primary)
            } else {
                Text("Click to show the answer", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
    Spacer(Modifier.height(Spacing.md))
    val semantic = LocalTordetiaSemanticColors.current
    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = { viewModel.stepCard(-1, queue.size) }, enabled = index > 0, shape = MaterialTheme.shapes.small) { Text("Previous") }
        Spacer(Modifier.weight(1f))
        if (revealed) {
            listOf(Triple("Again", 0, semantic.gradeAgain), Triple("Hard", 3, semantic.gradeHard), Triple("Good", 4, semantic.gradeGood), Triple("Easy", 5, semantic.gradeEasy))
                .forEach { (label, quality, color) ->
                    OutlinedButton(
                        onClick = {
                            // Scheduling comes with the plans that include review; otherwise say so.
                            if (reviewIncluded) {
                                viewModel.answer(card.id, quality)
                                viewModel.stepCard(1, queue.size)
                            } else {
                                viewModel.askAboutReview()
                            }
                        },
                        shape = MaterialTheme.shapes.small,
                    ) { Text(label, color = color) }
                }
            Spacer(Modifier.weight(1f))
        }
        OutlinedButton(onClick = { viewModel.stepCard(1, queue.size) }, enabled = index < queue.lastIndex, shape = MaterialTheme.shapes.small) { Text("Next") }
    }
}

/** The deck's shape (TRIANGLE, CIRCLE or SQUARE) in its colour. */
@Composable
private fun DeckGlyph(shapeName: String, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(24.dp)) {
        when (shapeName) {
            "CIRCLE" -> drawCircle(color)
            "SQUARE" -> drawRect(color, topLeft = Offset(size.width * 0.1f, size.height * 0.1f), size = size * 0.8f)
            else -> drawPath(
                Path().apply {
                    moveTo(size.width / 2f, size.height * 0.08f)
                    lineTo(size.width * 0.95f, size.height * 0.9f)
                    lineTo(size.width * 0.05f, size.height * 0.9f)
                    close()
                },
                color,
            )
        }
    }
}
