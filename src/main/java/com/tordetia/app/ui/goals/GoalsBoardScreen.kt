/*
 * Renders the goals board: one column per status, taken from the view model's columns map, each a
 * keyed lazy list of GoalCard panels, plus dialogs for adding and renaming. The screen keeps two
 * pieces of local state, adding and renaming. The header button, the registered shortcut and each
 * card's rename action set them, and the dialogs clear them on dismiss or confirm. Every change to
 * a goal goes to the view model, and the board redraws when columns emits the new grouping.
 * GoalCard holds no state of its own and only calls back.
 */
package com.tordetia.app.ui.goals

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.db.Goal
import com.tordetia.app.data.db.GoalStatus
import com.tordetia.app.ui.common.NameDialog
import com.tordetia.app.ui.common.Panel
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.navigation.LocalShortcutRegistry
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing

/** Column titles of the board, per [GoalStatus]. */
internal fun statusLabel(status: String): String = when (status) {
    GoalStatus.DOING -> "Doing"
    GoalStatus.DONE -> "Done"
    else -> "To do"
}

/** Goals as a board of To do, Doing and Done; cards move between the columns. */
@Composable
fun GoalsBoardScreen(
    nav: NavHostController,
    viewModel: GoalsBoardViewModel = viewModel(factory = GoalsBoardViewModel.factory(appContainer())),
) {
    // columns is a StateFlow, so the first frame already has a full map, one entry per status,
    // even before the repository emits.
    val columns by viewModel.columns.collectAsState()
    // While true, the New goal dialog shows; the header button and the shortcut both only set it,
    // and the dialog clears it.
    var adding by remember { mutableStateOf(false) }
    // Holds the goal whose rename dialog is open, with its title prefilled; null means no rename
    // dialog.
    var renaming by remember { mutableStateOf<Goal?>(null) }

    val shortcutRegistry = LocalShortcutRegistry.current
    // Ctrl+N adds a goal while the board shows; the registration goes when the board leaves.
    DisposableEffect(shortcutRegistry) {
        shortcutRegistry.register("goals") { adding = true }
        onDispose { shortcutRegistry.unregister("goals") }
    }

    Column(Modifier.fillMaxSize().padding(horizontal = PageGutter)) {
        ScreenHeader(
            title = "Goals",
            subtitle = "Plan your study tasks and move them along as you work.",
            workspace = Workspace.GOALS,
        ) {
            // Clear done appears only while the Done column has at least one goal; orEmpty treats
            // a missing key as an empty column.
            if (columns[GoalStatus.DONE].orEmpty().isNotEmpty()) {
                TextButton(onClick = { viewModel.clearDone() }) { Text("Clear done") }
                Spacer(Modifier.width(Spacing.xs))
            }
            Button(onClick = { adding = true }, shape = MaterialTheme.shapes.small) { Text("New goal") }
        }
        Spacer(Modifier.height(Spacing.md))
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
            // Columns follow GoalStatus.ALL order, and weight(1f) gives each an equal share of the
            // width, so any status absent from the map still draws as an empty column.
            GoalStatus.ALL.forEach { status ->
                val items = columns[status].orEmpty()
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    // The label carries the column's count, for example "Doing · 2" with two goals
                    // in Doing.
                    SectionLabel("${statusLabel(status)} · ${items.size}")
                    Spacer(Modifier.height(Spacing.xs))
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = Spacing.lg),
                        verticalArrangement = Arrangement.spacedBy(Spacing.xs),
                    ) {
                        // Keys follow the goal, not its position.
                        items(items, key = { it.id }) { goal ->
                            // Keyed on the goal so GoalCard gets the same lambda instances across
                            // recompositions; a changed goal builds new ones.
                            val toggle = remember(goal) { { viewModel.toggle(goal); Unit } }
                            // The target status comes from the card's Move button, so one lambda
                            // serves every button on that card.
                            val move = remember(goal) { { to: String -> viewModel.move(goal, to); Unit } }
                            // Renaming only opens the dialog here; the view model is called once
                            // the dialog is confirmed.
                            val rename = remember(goal) { { renaming = goal } }
                            val delete = remember(goal) { { viewModel.delete(goal); Unit } }
                            GoalCard(goal, toggle, move, rename, delete)
                        }
                    }
                }
            }
        }
    }

    if (adding) {
        NameDialog(
            title = "New goal",
            label = "Goal",
            confirmLabel = "Add",
            onDismiss = { adding = false },
            onConfirm = { title ->
                viewModel.add(title)
                adding = false
            },
        )
    }
    // The dialog works on the goal captured when Rename was pressed, and the view model renames by
    // that goal's id.
    renaming?.let { goal ->
        NameDialog(
            title = "Rename goal",
            label = "Goal",
            initial = goal.title,
            onDismiss = { renaming = null },
            onConfirm = { title ->
                viewModel.rename(goal, title)
                renaming = null
            },
        )
    }
}

/** One goal on the board: done box, title, moves to the other columns, rename and delete. */
@Composable
fun GoalCard(
    goal: Goal,
    onToggle: () -> Unit,
    onMove: (String) -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    Panel(Modifier.fillMaxWidth(), padding = Spacing.sm) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The new checked value is ignored. onToggle flips the goal from its own isDone, so
            // checking an already done goal unchecks it.
            Checkbox(checked = goal.isDone, onCheckedChange = { onToggle() })
            Column(Modifier.weight(1f)) {
                // A done goal's title is dimmed to onSurfaceVariant and struck through.
                Text(
                    goal.title,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (goal.isDone) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
                    textDecoration = if (goal.isDone) TextDecoration.LineThrough else null,
                )
                // The description line shows only when it has non-whitespace text, so a blank
                // description adds no empty row.
                if (goal.description.isNotBlank()) {
                    Text(goal.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            TooltipIconButton("Rename goal", onRename) {
                Icon(Icons.Outlined.Edit, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            TooltipIconButton("Delete goal", onDelete) {
                Icon(Icons.Outlined.Delete, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Row {
            // One Move button for each status other than the goal's own. A Doing card gets To do
            // and Done, and a goal whose status is not in ALL gets a button for every status.
            GoalStatus.ALL.filter { it != goal.status }.forEach { to ->
                TextButton(onClick = { onMove(to) }) { Text("Move to ${statusLabel(to)}", style = MaterialTheme.typography.labelMedium) }
            }
        }
    }
}
