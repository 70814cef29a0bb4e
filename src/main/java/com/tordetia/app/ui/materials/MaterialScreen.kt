package com.tordetia.app.ui.materials

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.db.MaterialPart
import com.tordetia.app.data.db.MaterialQuestion
import com.tordetia.app.data.memory.MaterialKind
import com.tordetia.app.data.memory.MaterialStudy
import com.tordetia.app.data.repo.FlashcardPlanner
import com.tordetia.app.data.settings.RecentOpen
import com.tordetia.app.ui.common.ConfirmDeleteDialog
import com.tordetia.app.ui.common.NameDialog
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.TordetiaSnackbarHost
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.review.CardGeneration
import com.tordetia.app.ui.review.GenerationCopy
import com.tordetia.app.ui.review.GenerationOverlay
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.ReadingMaxWidth
import com.tordetia.app.ui.theme.Spacing
import kotlinx.coroutines.launch

/**
 * One material: its parts on the left, and on the right the tabs to read a part, ask about the
 * chosen parts, practise exam questions and make flashcards.
 *
 * [initialTab] is a [MaterialTab] name, or `PART:n` to open part n for reading (as search sends).
 */
@Composable
fun MaterialScreen(
    navController: NavHostController,
    materialId: String,
    initialTab: String? = null,
    viewModel: MaterialViewModel = viewModel(key = materialId, factory = MaterialViewModel.factory(appContainer(), materialId)),
) {
    val doc by viewModel.document.collectAsState()
    val parts by viewModel.parts.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    var renaming by remember { mutableStateOf(false) }
    var removing by remember { mutableStateOf(false) }
    val settings = appContainer().settings
    LaunchedEffect(materialId) { settings.recordOpen(RecentOpen.MATERIAL, materialId) }

    LaunchedEffect(initialTab) {
        val part = initialTab?.removePrefix("PART:")?.takeIf { initialTab.startsWith("PART:") }?.toIntOrNull()
        if (part != null) viewModel.read(part)
        else MaterialTab.entries.firstOrNull { it.name == initialTab }?.let { viewModel.tab = it }
    }

    val slides = doc?.mimeType?.contains("presentation") == true
    // From the collected document and parts, so the label follows them as they load.
    val scopeLabel = viewModel.scopeLabel(doc, parts)
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        snackbarHost = { TordetiaSnackbarHost(snackbar) },
    ) { inner ->
        Box(Modifier.fillMaxSize().padding(inner)) {
            Column(Modifier.fillMaxSize().padding(horizontal = PageGutter)) {
                ScreenHeader(
                    title = doc?.displayName ?: "Material",
                    onBack = { navController.popBackStack() },
                    subtitle = doc?.let { (MaterialKind.fromStorage(it.kind) ?: MaterialKind.OTHER).label },
                ) {
                    KindMenu(onPick = viewModel::setKind)
                    TextButton(onClick = {
                        viewModel.openFile { ok ->
                            if (!ok) scope.launch { snackbar.showSnackbar("No app on this computer could open the file.") }
                        }
                    }) { Text("Open file") }
                    TextButton(onClick = { renaming = true }) { Text("Rename") }
                    TextButton(onClick = { removing = true }) { Text("Remove") }
                }
                Row(Modifier.fillMaxSize()) {
                    PartsPanel(viewModel, parts, slides, scopeLabel, Modifier.width(300.dp).fillMaxHeight())
                    Spacer(Modifier.width(Spacing.md))
                    Column(Modifier.weight(1f).fillMaxHeight()) {
                        TabRow(selectedTabIndex = viewModel.tab.ordinal) {
                            MaterialTab.entries.forEach { t ->
                                Tab(selected = viewModel.tab == t, onClick = { viewModel.tab = t }, text = { Text(t.label) })
                            }
                        }
                        Spacer(Modifier.height(Spacing.sm))
                        when (viewModel.tab) {
                            MaterialTab.READ -> ReadTab(viewModel, parts)
                            MaterialTab.ASK -> AskTab(viewModel, scopeLabel)
                            MaterialTab.QUESTIONS -> QuestionsTab(viewModel) { navController.navigate(Routes.flashcardsDeck(it)) }
                            MaterialTab.FLASHCARDS -> FlashcardsTab(viewModel, scopeLabel)
                        }
                    }
                }
            }
            if (viewModel.generation !is CardGeneration.Idle) {
                GenerationOverlay(
                    state = viewModel.generation,
                    onCancel = viewModel::cancelGeneration,
                    onFinish = { viewModel.finishGeneration { navController.navigate(Routes.flashcardsDeck(it)) } },
                    copy = if (viewModel.run == MaterialRun.QUESTIONS) GenerationCopy.QUESTIONS else GenerationCopy.MATERIAL_CARDS,
                )
            }
        }
    }

    if (renaming) {
        NameDialog(
            title = "Rename material",
            label = "Name",
            initial = doc?.displayName.orEmpty(),
            onDismiss = { renaming = false },
            onConfirm = { viewModel.rename(it); renaming = false },
        )
    }
    if (removing) {
        ConfirmDeleteDialog(
            title = "\"${doc?.displayName.orEmpty()}\"",
            message = "The material, its parts and its practice questions will be removed.",
            onDismiss = { removing = false },
            onConfirm = { removing = false; viewModel.remove { navController.popBackStack() } },
        )
    }
}

@Composable
private fun KindMenu(onPick: (MaterialKind) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton(onClick = { open = true }) { Text("Kind") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            MaterialKind.entries.forEach { kind ->
                DropdownMenuItem(text = { Text(kind.label) }, onClick = { open = false; onPick(kind) })
            }
        }
    }
}

/** The material's parts: filter, select for the tools, and open one to read. */
@Composable
fun PartsPanel(viewModel: MaterialViewModel, parts: List<MaterialPart>, slides: Boolean, scopeLabel: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        SectionLabel(if (slides) "Slides" else "Parts")
        OutlinedTextField(
            value = viewModel.partFilter,
            onValueChange = { viewModel.partFilter = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Filter parts") },
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = viewModel::selectAll) { Text("Select all") }
            TextButton(onClick = viewModel::clearSelection, enabled = viewModel.selected.isNotEmpty()) { Text("Clear") }
        }
        Text(
            "Using $scopeLabel",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        val items = parts.filter { viewModel.partFilter.isBlank() || it.title.contains(viewModel.partFilter.trim(), ignoreCase = true) }
        LazyColumn(Modifier.fillMaxSize()) {
            items(items, key = { it.id }) { part ->
                // Callbacks are remembered per viewModel and part, so recomposition reuses them
                // until either changes. Selection and reading match part.orderIndex, not the list
                // index, and a null reading highlights no row.
                val toggle = remember(viewModel, part) { { viewModel.toggle(part) } }
                val onRead = remember(viewModel, part) { { viewModel.read(part.orderIndex) } }
                PartRow(
                    part = part,
                    selected = viewModel.selected.contains(part.orderIndex),
                    reading = viewModel.reading != null && viewModel.reading == part.orderIndex,
                    slides = slides,
                    onToggleSelect = toggle,
                    onRead = onRead,
                )
            }
        }
    }
}

/** One part: a box to include it in the tools' scope, and its title to read it. */
@Composable
fun PartRow(
    part: MaterialPart,
    selected: Boolean,
    reading: Boolean,
    slides: Boolean,
    onToggleSelect: () -> Unit,
    onRead: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .background(if (reading) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.background, MaterialTheme.shapes.small)
            .clickable(onClick = onRead)
            .padding(start = if (part.level > 1) Spacing.md else 0.dp, end = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = selected, onCheckedChange = { onToggleSelect() })
        Column(Modifier.weight(1f)) {
            Text(part.title, style = if (part.level > 1) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium)
            pagesOf(part, slides)?.let {
                Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** "p. 3–5", "Slide 4"; null when the part has no page. */
private fun pagesOf(part: MaterialPart, slides: Boolean): String? {
    if (part.pageStart <= 0) return null
    val unit = if (slides) "Slide" else "p."
    return if (part.pageEnd > part.pageStart) "${if (slides) "Slides" else "pp."} ${part.pageStart}–${part.pageEnd}" else "$unit ${part.pageStart}"
}

@Composable
private fun ReadTab(viewModel: MaterialViewModel, parts: List<MaterialPart>) {
    val part = parts.firstOrNull { it.orderIndex == viewModel.reading }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (part == null) {
            Text("Pick a part on the left to read it here.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            return@Column
        }
        Text(part.title, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(Spacing.sm))
        val points = viewModel.keyPoints[part.orderIndex]
        when {
            viewModel.keyPointsBusy == part.orderIndex -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            points != null -> {
                SectionLabel("Key points")
                Text(points, style = MaterialTheme.typography.bodyMedium)
            }
            else -> OutlinedButton(onClick = { viewModel.loadKeyPoints(part) }, shape = MaterialTheme.shapes.small) { Text("Key points") }
        }
        viewModel.keyPointErrors[part.orderIndex]?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(Spacing.md))
        viewModel.readingChunks.forEach { chunk ->
            Text(chunk.text, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.widthIn(max = ReadingMaxWidth))
            Spacer(Modifier.height(Spacing.sm))
        }
    }
}

@Composable
private fun AskTab(viewModel: MaterialViewModel, scopeLabel: String) {
    var question by remember { mutableStateOf("") }
    Column(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(viewModel.exchanges) { ex ->
                Column(Modifier.padding(vertical = Spacing.xs)) {
                    Text(ex.question, style = MaterialTheme.typography.titleSmall)
                    when {
                        ex.pending -> CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        ex.error != null -> Text(ex.error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        !ex.covered -> Text(
                            "Your material doesn't cover that. Try other parts, or ask it another way.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        else -> {
                            Text(ex.answer, style = MaterialTheme.typography.bodyMedium)
                            // One chip per source, numbered as the answer cites it; a chip opens its part.
                            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.xs)) {
                                ex.sources.forEachIndexed { i, s ->
                                    AssistChip(
                                        onClick = { viewModel.read(s.partIndex) },
                                        label = { Text("[${i + 1}] ${s.title}${if (s.page > 0) " · p. ${s.page}" else ""}") },
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
        Text(
            "Answers come only from $scopeLabel.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = question,
                onValueChange = { question = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Ask about this material") },
                singleLine = true,
            )
            Spacer(Modifier.width(Spacing.xs))
            Button(
                onClick = { viewModel.ask(question); question = "" },
                enabled = question.isNotBlank() && !viewModel.asking,
                shape = MaterialTheme.shapes.small,
            ) { Text("Ask") }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun QuestionsTab(viewModel: MaterialViewModel, openDeck: (String) -> Unit) {
    val questions by viewModel.questions.collectAsState()
    Column(Modifier.fillMaxSize()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(Spacing.xs), verticalArrangement = Arrangement.Center) {
            MaterialStudy.QUESTION_CHOICES.forEach { n ->
                FilterChip(selected = viewModel.questionCount == n, onClick = { viewModel.questionCount = n }, label = { Text("$n questions") })
            }
            Button(onClick = viewModel::generateQuestions, shape = MaterialTheme.shapes.small) { Text("Write questions") }
        }
        if (questions.isNotEmpty()) {
            Row {
                TextButton(onClick = { viewModel.questionsToDeck(openDeck) }) { Text("Make a deck from these") }
                TextButton(onClick = viewModel::clearQuestions) { Text("Clear all") }
            }
        }
        LazyColumn(Modifier.fillMaxSize()) {
            items(questions, key = { it.id }) { q -> QuestionCard(viewModel, q) }
        }
    }
}

@Composable
private fun QuestionCard(viewModel: MaterialViewModel, q: MaterialQuestion) {
    Column(Modifier.fillMaxWidth().padding(vertical = Spacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${q.question} (${q.marks} mark${if (q.marks == 1) "" else "s"})", Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            TooltipIconButton("Delete question", onClick = { viewModel.deleteQuestion(q.id) }) {
                Icon(Icons.Outlined.Delete, contentDescription = "Delete question")
            }
        }
        if (q.partTitle.isNotBlank()) {
            Text(q.partTitle, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        OutlinedTextField(
            value = viewModel.attempts[q.id].orEmpty(),
            onValueChange = { viewModel.attempts[q.id] = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Your answer") },
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Button(onClick = { viewModel.mark(q) }, enabled = viewModel.markingId == null, shape = MaterialTheme.shapes.small) { Text("Mark") }
            TextButton(onClick = { viewModel.revealed[q.id] = viewModel.revealed[q.id] != true }) {
                Text(if (viewModel.revealed[q.id] == true) "Hide mark scheme" else "Show mark scheme")
            }
            if (viewModel.markingId == q.id) {
                val progress = viewModel.markProgress
                Text(
                    if (progress != null) "Checking point ${progress.first} of ${progress.second}…" else "Checking…",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        viewModel.markings[q.id]?.let { m ->
            Text("${m.score} / ${m.outOf} · ${m.summary}", style = MaterialTheme.typography.titleSmall)
            m.points.forEach { p -> Text("${if (p.made) "✓" else "✗"} ${p.point}", style = MaterialTheme.typography.bodySmall) }
        }
        viewModel.markErrors[q.id]?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error) }
        if (viewModel.revealed[q.id] == true) {
            Text(q.answer, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlashcardsTab(viewModel: MaterialViewModel, scopeLabel: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            "Cards are made from $scopeLabel and saved as a new deck.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(Spacing.sm))
        OutlinedTextField(
            value = viewModel.focus,
            onValueChange = { viewModel.focus = it },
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
        Spacer(Modifier.height(Spacing.sm))
        Button(onClick = viewModel::makeFlashcards, shape = MaterialTheme.shapes.small) { Text("Make flashcards") }
    }
}
