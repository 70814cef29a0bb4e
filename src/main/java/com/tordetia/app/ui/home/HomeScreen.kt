/*
 * Builds the Home desk. On each recomposition it collects the view model's flows and folds them,
 * with the current time and date, into a DeskData snapshot. From that snapshot it renders the
 * header, slips, week strip, counts, recents, due cards, open goals and workspace tiles. Until the
 * view model reports loaded, a skeleton stands in for everything below the slips. Local state
 * drives the New notebook dialog and the account-backup slip: updateChoiceFromStatus copies the
 * remote backup out of the cloud status, and accountBackupSlipRun reports its text, outcome and
 * busy flag back through shared MutableState holders.
 */
package com.tordetia.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.db.Deck
import com.tordetia.app.data.db.Flashcard
import com.tordetia.app.data.db.Goal
import com.tordetia.app.data.db.GoalStatus
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.repo.PageInsights
import com.tordetia.app.data.sync.CloudBackup
import com.tordetia.app.platform.DesktopInfo
import com.tordetia.app.ui.account.SignInSlip
import com.tordetia.app.ui.account.openAccount
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.GroupRow
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.NameDialog
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.ScrollbarColumn
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.navigation.LocalShortcutRegistry
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.paper.DocumentGlyph
import com.tordetia.app.ui.paper.PaperSheet
import com.tordetia.app.ui.paper.StudyObject
import com.tordetia.app.ui.paper.SubjectMarker
import com.tordetia.app.ui.paper.WorkspaceGlyph
import com.tordetia.app.ui.paper.docKindOf
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.shell.openWorkspace
import com.tordetia.app.ui.theme.ListMaxWidth
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.NotebookColors
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch

/** Everything the Desk renders, gathered in one place. */
private data class DeskData(
    val loaded: Boolean,
    val notebooks: List<Notebook>,
    val insights: PageInsights,
    val documents: List<MemoryDocument>,
    val cards: List<Flashcard>,
    val decks: List<Deck>,
    val due: Int,
    val goals: List<Goal>,
    val daysOpen: List<Boolean>,
)

/**
 * Home, the desk: the week at a glance, what you opened last, cards that are due, open goals and
 * the workspaces. Open to everyone; signed out it invites you to make an account.
 */
@Composable
fun HomeScreen(
    nav: NavHostController,
    viewModel: HomeViewModel = viewModel(factory = HomeViewModel.factory(appContainer())),
) {
    /**
     * The app container gives access to cloud backup status and to the analytics formatter used
     * for today's time.
     */
    val app = appContainer()
    /**
     * Each flow is collected into Compose state, so any emission recomposes HomeScreen and
     * rebuilds DeskData from scratch.
     */
    val notebooks by viewModel.notebooks.collectAsState()
    val documents by viewModel.documents.collectAsState()
    val cards by viewModel.cards.collectAsState()
    val decks by viewModel.decks.collectAsState()
    val goals by viewModel.goals.collectAsState()
    val profile by viewModel.profile.collectAsState()
    val dailyTime by viewModel.dailyTime.collectAsState()
    /**
     * recents can be null; the list below treats null the same as empty.
     */
    val recents by viewModel.recents.collectAsState()
    /**
     * A null id hides the "Read the welcome page" link in the empty recents panel.
     */
    val welcomePageId by viewModel.welcomePageId.collectAsState()
    /**
     * While true, the New notebook dialog shows; both the Create menu and the shortcut set it.
     */
    var creating by remember { mutableStateOf(false) }

    val shortcuts = LocalShortcutRegistry.current
    // Ctrl+N makes a notebook while Home shows; the "home" registration goes when it leaves.
    DisposableEffect(shortcuts) {
        // The callback only sets creating, so firing it while the dialog is already open changes
        // nothing.
        shortcuts.register("home") { creating = true }
        onDispose { shortcuts.unregister("home") }
    }

    // The account-backup choice: set when the cloud status asks which library to keep.
    val cloudStatus = app.cloudBackup.status.collectAsState()
    /**
     * choice survives recompositions through remember; null hides the account-backup slip, and a
     * remote backup shows it.
     */
    val choice = remember { mutableStateOf<CloudBackup.RemoteBackup?>(null) }
    /**
     * Keyed on the status value, the effect reruns on every status change. If the status is
     * unchanged, the effect does not rerun, so a slip closed with Not now stays closed.
     */
    LaunchedEffect(cloudStatus.value) { updateChoiceFromStatus(cloudStatus, choice) }

    /**
     * now is read once per composition. A card counts as due when its nextReviewAt is at or before
     * this instant, so one equal to now counts.
     */
    val now = System.currentTimeMillis()
    val today = LocalDate.now()
    /**
     * The snapshot keeps only goals that are not Done. In daysOpen, index 0 is six days ago and
     * index 6 is today. Each day is looked up in dailyTime by LocalDate.toString(), the ISO
     * yyyy-MM-dd form, and a missing entry or 0 counts as not open.
     */
    val desk = DeskData(
        loaded = viewModel.loaded,
        notebooks = notebooks,
        insights = viewModel.insights,
        documents = documents,
        cards = cards,
        decks = decks,
        due = cards.count { it.nextReviewAt <= now },
        goals = goals.filter { it.status != GoalStatus.DONE },
        // The last seven days, oldest first and ending today: was the app open that day?
        daysOpen = (6L downTo 0L).map { (dailyTime[today.minusDays(it).toString()] ?: 0L) > 0L },
    )

    /**
     * The whole desk scrolls as one column; the Box centres it, and widthIn caps its width at
     * ListMaxWidth.
     */
    ScrollbarColumn(modifier = Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
            Column(Modifier.widthIn(max = ListMaxWidth).fillMaxWidth().padding(horizontal = PageGutter)) {
                // The title greets by display name only when the profile has a non-blank one; a
                // null profile or blank name gives "Your desk". The counts are pluralised by hand:
                // 1 gives "notebook", while 0 or 2 give "notebooks".
                ScreenHeader(
                    title = profile?.displayName?.takeIf { it.isNotBlank() }?.let { "Hello, $it" } ?: "Your desk",
                    eyebrow = today.dayOfWeek.getDisplayName(TextStyle.FULL, Locale.getDefault()),
                    subtitle = "${desk.notebooks.size} notebook${if (desk.notebooks.size == 1) "" else "s"} · " +
                        "${desk.documents.size} material${if (desk.documents.size == 1) "" else "s"} · " +
                        "${desk.decks.size} deck${if (desk.decks.size == 1) "" else "s"}",
                ) {
                    // For Add material, the flag is written after navigate, so it lands on the
                    // back stack entry current after navigating rather than on Home's.
                    CreateMenu(
                        onNotebook = { creating = true },
                        onMaterial = {
                            nav.navigate(Routes.MATERIALS)
                            nav.currentBackStackEntry?.savedStateHandle?.set("openFilePicker", true)
                        },
                        onCards = { nav.navigate(Routes.FLASHCARDS) },
                        onGoal = { nav.navigate(Routes.GOALS) },
                    )
                }
                Spacer(Modifier.height(Spacing.md))
                UpdateSlip()
                // The comparison with false shows the slip only when a profile exists and says
                // signed out; a null profile shows nothing. openAccount gets true for creating an
                // account and false for signing in.
                if (profile?.signedIn == false) {
                    SignInSlip(onCreate = { nav.openAccount(true) }, onSignIn = { nav.openAccount(false) })
                }
                // The slip stays while choice is non-null; its onClose is the only path here that
                // sets choice back to null.
                choice.value?.let { remote -> AccountBackupSlip(app.cloudBackup, remote) { choice.value = null } }

                // Until the view model reports loaded, a skeleton replaces the week strip, counts,
                // recents, due cards, goals and workspaces.
                if (!desk.loaded) {
                    ListSkeleton()
                } else {
                    // Today's time is the dailyTime entry under today's ISO date, 0 when there is
                    // none, formatted by analytics.
                    WeekStrip(desk.daysOpen, app.analytics.formatDuration(dailyTime[today.toString()] ?: 0L))
                    Spacer(Modifier.height(Spacing.md))
                    // Four tiles share the row equally through weight(1f).
                    Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                        Insight("Pages", "${desk.insights.pages}", Modifier.weight(1f))
                        Insight("Words", "${desk.insights.words}", Modifier.weight(1f))
                        Insight("Links", "${desk.insights.links}", Modifier.weight(1f))
                        Insight("Day streak", "${desk.insights.streak}", Modifier.weight(1f))
                    }

                    Spacer(Modifier.height(Spacing.xl))
                    SectionLabel("Jump back in")
                    Spacer(Modifier.height(Spacing.xs))
                    val items = recents.orEmpty()
                    if (items.isEmpty()) {
                        Panel(Modifier.fillMaxWidth()) {
                            Text(
                                "Pages and materials you open show up here.",
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            welcomePageId?.let { id ->
                                TextButton(onClick = { nav.navigate(Routes.page(id)) }) { Text("Read the welcome page") }
                            }
                        }
                    } else {
                        ListGroup {
                            // Items of type "material" get a document glyph chosen from the title;
                            // others get a notebook colour marker. A null colorIndex becomes 0,
                            // and mod keeps any index in range: with n colours, n+1 maps to 1 and
                            // -1 maps to n-1.
                            items.forEachIndexed { index, item ->
                                GroupRow(
                                    title = item.title,
                                    subtitle = "${item.kind} · ${item.context} · ${item.time}",
                                    leading = {
                                        if (item.type == "material") DocumentGlyph(kind = docKindOf(item.title), size = 30.dp)
                                        else SubjectMarker(NotebookColors[(item.colorIndex ?: 0).mod(NotebookColors.size)], height = 30.dp)
                                    },
                                    onClick = { nav.navigate(item.route) },
                                )
                                // A divider goes only between rows, never after the last one.
                                if (index < items.lastIndex) GroupDivider()
                            }
                        }
                    }

                    // One spacer precedes the due and goals block, and only when at least one of
                    // them will show.
                    if (desk.due > 0 || desk.goals.isNotEmpty()) Spacer(Modifier.height(Spacing.xl))
                    if (desk.due > 0) {
                        Panel(Modifier.fillMaxWidth()) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The count is pluralised by hand: "1 card due" but "3 cards due".
                                Text(
                                    "${desk.due} card${if (desk.due == 1) "" else "s"} due for review",
                                    Modifier.weight(1f),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                )
                                Button(onClick = { nav.navigate(Routes.REVIEW) }, shape = MaterialTheme.shapes.small) { Text("Review cards") }
                            }
                        }
                        Spacer(Modifier.height(Spacing.sm))
                    }
                    if (desk.goals.isNotEmpty()) {
                        SectionLabel("Goals")
                        Spacer(Modifier.height(Spacing.xs))
                        ListGroup {
                            // At most three open goals show, in the order the view model gives.
                            // The subtitle reads "Doing" for DOING and "To do" for anything else,
                            // since Done was already filtered out. Every row opens the goals
                            // board.
                            val shown = desk.goals.take(3)
                            shown.forEachIndexed { index, goal ->
                                GroupRow(
                                    title = goal.title,
                                    subtitle = if (goal.status == GoalStatus.DOING) "Doing" else "To do",
                                    onClick = { nav.navigate(Routes.GOALS) },
                                )
                                if (index < shown.lastIndex) GroupDivider()
                            }
                        }
                    }

                    Spacer(Modifier.height(Spacing.xl))
                    SectionLabel("Workspaces")
                    Spacer(Modifier.height(Spacing.xs))
                    // Workspaces are laid out three to a row. Each tile's weight applies within
                    // its own Row, so a short last row widens its tiles: with five workspaces, the
                    // second row's two tiles take half the width each.
                    Workspace.entries.chunked(3).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                            row.forEach { ws ->
                                StudyObject(onClick = { nav.openWorkspace(ws.route) }, modifier = Modifier.weight(1f).heightIn(min = 112.dp)) {
                                    Column(Modifier.padding(Spacing.md)) {
                                        WorkspaceGlyph(ws, size = 40.dp)
                                        Spacer(Modifier.height(Spacing.xs))
                                        Text(ws.label, style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurface)
                                        // Long descriptions are cut at two lines with an ellipsis.
                                        Text(
                                            ws.description,
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(Spacing.sm))
                    }
                }
                Spacer(Modifier.height(Spacing.xl))
            }
        }
    }

    /**
     * On confirm the dialog closes first, then createNotebook runs, and its callback navigates to
     * the new notebook by the id it returns.
     */
    if (creating) {
        NameDialog(
            title = "New notebook",
            label = "Name",
            confirmLabel = "Create",
            onDismiss = { creating = false },
            onConfirm = { name ->
                creating = false
                viewModel.createNotebook(name) { id -> nav.navigate(Routes.notebook(id)) }
            },
        )
    }
}

@Composable
private fun CreateMenu(onNotebook: () -> Unit, onMaterial: () -> Unit, onCards: () -> Unit, onGoal: () -> Unit) {
    // open is local to this menu; each item closes the menu before running its action.
    var open by remember { mutableStateOf(false) }
    Box {
        Button(onClick = { open = true }, shape = MaterialTheme.shapes.small) { Text("Create") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("New notebook") }, onClick = { open = false; onNotebook() })
            DropdownMenuItem(text = { Text("Add material") }, onClick = { open = false; onMaterial() })
            DropdownMenuItem(text = { Text("Make flashcards") }, onClick = { open = false; onCards() })
            DropdownMenuItem(text = { Text("New goal") }, onClick = { open = false; onGoal() })
        }
    }
}

/** The last seven days, a dot for each day the app was open, and today's time. */
@Composable
private fun WeekStrip(daysOpen: List<Boolean>, todayTime: String) {
    val semantic = LocalTordetiaSemanticColors.current
    val today = LocalDate.now()
    Panel(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Index i maps to today minus (size - 1 - i) days. With seven entries, i = 0 is six
            // days ago and i = 6 is today, matching the order HomeScreen builds daysOpen in.
            daysOpen.forEachIndexed { i, open ->
                val day = today.minusDays((daysOpen.size - 1 - i).toLong())
                Column(Modifier.width(36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        day.dayOfWeek.getDisplayName(TextStyle.NARROW, Locale.getDefault()),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(2.dp))
                    // A day with activity gets the streak colour; others get surfaceVariant.
                    Box(Modifier.size(10.dp).background(if (open) semantic.streak else MaterialTheme.colorScheme.surfaceVariant, CircleShape))
                }
            }
            // The weighted spacer pushes today's time to the right edge of the strip.
            Spacer(Modifier.weight(1f))
            Text("Today $todayTime", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

@Composable
private fun Insight(label: String, value: String, modifier: Modifier = Modifier) {
    // The value is shown large, with its label beneath it.
    Panel(modifier) {
        Text(value, style = MaterialTheme.typography.headlineSmall, color = MaterialTheme.colorScheme.onSurface)
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The account already holds a backup and this computer has a library too: keep the account's
 * (restore it here) or this computer's (it replaces the account backup).
 */
@Composable
private fun AccountBackupSlip(cloud: CloudBackup, remote: CloudBackup.RemoteBackup, onClose: () -> Unit) {
    // The scope belongs to the slip's place in composition, and it is cancelled when the slip
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Once set, message replaces the default explanation; finished swaps the buttons for Done, and
    // busy shows a spinner.
    val message = remember { mutableStateOf<String?>(null) }
    val finished = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    PaperSheet(Modifier.fillMaxWidth(), padding = Spacing.lg) {
        Text("Your account already has a backup", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.onSurface)
        Spacer(Modifier.height(Spacing.xxs))
        // The age of the remote backup is added only when updatedAt is non-null; otherwise the
        // sentence goes straight to the choice.
        Text(
            message.value ?: ("The backup in your account" +
                (remote.updatedAt?.let { " is from ${DesktopInfo.relativeTime(it)}" } ?: "") +
                ". Restore it to this computer, or keep this computer's library and make it your account backup."),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(Spacing.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // busy is checked first, so only the spinner shows during a run. Afterwards, a success
            // shows Done, and a failure brings the three buttons back under the failure message,
            // so the choice can be retried.
            when {
                busy.value -> CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                finished.value -> Button(onClick = onClose, shape = MaterialTheme.shapes.small) { Text("Done") }
                else -> {
                    // busy is set before launching, so the next recomposition replaces the buttons
                    // with the spinner while the run is in flight.
                    Button(onClick = {
                        busy.value = true
                        scope.launch { accountBackupSlipRun("restore", cloud, message, finished, busy) }
                    }, shape = MaterialTheme.shapes.small) { Text("Restore it here") }
                    OutlinedButton(onClick = {
                        busy.value = true
                        scope.launch { accountBackupSlipRun("replace", cloud, message, finished, busy) }
                    }, shape = MaterialTheme.shapes.small) { Text("Keep this computer's library") }
                    // Not now clears choice in HomeScreen without changing the cloud status. The
                    // slip returns only when the status changes again or Home is composed anew.
                    TextButton(onClick = onClose) { Text("Not now") }
                }
            }
        }
    }
    Spacer(Modifier.height(Spacing.lg))
}

/** Takes the remote backup out of the cloud status, when the status asks for a choice. */
private fun updateChoiceFromStatus(
    cloudStatus: State<CloudBackup.Status>,
    choice: MutableState<CloudBackup.RemoteBackup?>,
) {
    // The latest status is read from the State holder at the moment the effect runs.
    val status = cloudStatus.value
    // Other statuses leave choice unchanged, so an earlier remote backup stays until something
    // else clears it.
    if (status is CloudBackup.Status.NeedsChoice) choice.value = status.remote
}

/** Performs the backup or restore the slip asked for, then reports back. */
private suspend fun accountBackupSlipRun(
    pending: String,
    cloud: CloudBackup,
    message: MutableState<String?>,
    finished: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Set only inside onSuccess, so finished becomes true only when the chosen operation
    // succeeded.
    var ok = false
    // result is always the text to show, whether the operation succeeded or failed.
    val result =
        if (pending == "restore") {
            // On success, the restore's own describe() text is shown; on failure, the error
            // message follows a "Nothing was restored" prefix.
            cloud.restoreFromAccount().fold(
                onSuccess = {
                    ok = true
                    it.describe()
                },
                onFailure = { "Nothing was restored: ${it.message}" },
            )
        } else {
            // Any pending value other than "restore" runs a backup.
            cloud.backUp(CloudBackup.Trigger.REPLACE).fold(
                onSuccess = {
                    ok = true
                    "This computer's library is now your account backup."
                },
                onFailure = { it.message ?: "The backup failed." },
            )
        }
    // message and finished are written together, so the slip never shows Done without the matching
    // text.
    message.value = result
    finished.value = ok
    // Busy clears last, after the message and outcome are already set.
    busy.value = false
}
