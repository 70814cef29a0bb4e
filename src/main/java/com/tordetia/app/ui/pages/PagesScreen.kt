/*
 * Shows one section's pages and lets the user open, star, rename, trash and create them. Section
 * and page state come from the view model as flows, and the list shows a spinner until the pages
 * have loaded, then either an empty state or one grouped list of rows. Creating a page takes two
 * dialogs in order: the new-page dialog stores a title and a write flag, the stored title opens
 * the template dialog, and picking a template calls create and then navigates to the new page's
 * id. Create errors come in on a nullable flow, are shown in the snackbar, and are then cleared.
 */
package com.tordetia.app.ui.pages

import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.Templates
import com.tordetia.app.data.db.Page
import com.tordetia.app.ui.common.TordetiaDialog
import com.tordetia.app.ui.common.TordetiaSnackbarHost
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.GroupRow
import com.tordetia.app.ui.common.NameDialog
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.showUndoableTrash
import com.tordetia.app.ui.home.EmptyIllustrationKind
import com.tordetia.app.ui.home.EmptyState
import com.tordetia.app.ui.home.NotebookIndexFrame
import com.tordetia.app.ui.home.motionMs
import com.tordetia.app.ui.navigation.LocalShortcutRegistry
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.shell.CenteredBrowse
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.PageGutter
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.launch

/**
 * The default view model is built by a factory bound to sectionId, so every load, create and
 * delete call below targets that section. openNewPage only seeds the create dialog's first state.
 */
@Composable
fun PagesScreen(
    navController: NavHostController,
    sectionId: String,
    openNewPage: Boolean = false,
    viewModel: PagesViewModel = viewModel(
        factory = PagesViewModel.factory(appContainer(), sectionId),
    ),
) {
    // section stays null until it is known, and the header then falls back to the title "Pages".
    val section by viewModel.section.collectAsState()
    val pages by viewModel.pages.collectAsState()
    // Because of remember, openNewPage is read only on first composition, so a later true value
    // does not reopen the dialog. The header button, the empty-state action and the shortcut all
    // open it by setting this flag.
    var showCreate by remember { mutableStateOf(openNewPage) }
    // Registers the section's new-page shortcut while this screen is showing.
    val shortcutRegistry = LocalShortcutRegistry.current
    DisposableEffect(shortcutRegistry) {
        // While this screen is showing, the "section/{sectionId}" shortcut opens the new-page
        // dialog. Leaving removes the shortcut by its route pattern, with the placeholder kept
        // literal. The effect re-registers if the registry instance changes.
        shortcutRegistry.register("section/{sectionId}") { showCreate = true }
        onDispose { shortcutRegistry.unregister("section/{sectionId}") }
    }
    // The title waiting on a template pick. The new-page dialog closes and the template dialog
    // opens in its place.
    var pendingTitle by remember { mutableStateOf<String?>(null) }
    // Holds the write choice from the new-page dialog until a template is picked. It is read only
    // at that point.
    var pendingWrite by remember { mutableStateOf(false) }
    // Passed to the new-page dialog so it can offer or withhold the written option.
    val penAvailable by viewModel.penAvailable.collectAsState()
    // The page whose rename dialog is open. null means no rename dialog is shown.
    var renaming by remember { mutableStateOf<Page?>(null) }
    // Remembered so the snackbar queue survives recomposition. The create-error collector and the
    // delete handlers share this one host.
    val snackbarHostState = remember { SnackbarHostState() }
    // Launches the undo snackbar for each deleted page.
    val scope = rememberCoroutineScope()
    // Create-page failures are shown in a snackbar.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this collection runs for as long as the screen stays composed. Setting
        // the value back to null after showing it matters because a state flow skips a value equal
        // to its current one. Without the reset, the same error text raised twice would show only
        // once.
        viewModel.createError.collect { message ->
            if (message != null) {
                snackbarHostState.showSnackbar(message)
                viewModel.createError.value = null
            }
        }
    }

    // The Scaffold's padding is applied to the browse area so the list keeps clear of the snackbar
    // host and the system insets.
    Scaffold(
        snackbarHost = { TordetiaSnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
    NotebookIndexFrame(
        navController = navController,
        notebookId = null,
        sectionId = sectionId,
    ) {
    CenteredBrowse(Modifier.fillMaxSize().padding(padding)) {
        // Horizontal padding uses the page gutter. The larger bottom padding leaves room below the
        // last row.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = PageGutter,
                top = Spacing.xxs,
                end = PageGutter,
                bottom = Spacing.xl,
            ),
        ) {
            item {
                ScreenHeader(
                    title = section?.name ?: "Pages",
                    onBack = { navController.popBackStack() },
                    eyebrow = "Section",
                ) {
                    Button(onClick = { showCreate = true }, shape = MaterialTheme.shapes.small) {
                        Icon(Icons.Filled.Add, null)
                        Text("New page")
                    }
                }
            }
            item { Spacer(Modifier.height(8.dp)) }

            // pagesLoaded is checked before pages.isEmpty(), so an empty list that has not loaded
            // yet shows the spinner rather than "No pages yet".
            if (!viewModel.pagesLoaded) {
                item { CircularProgressIndicator() }
            } else if (pages.isEmpty()) {
                item {
                    EmptyState(
                        EmptyIllustrationKind.PAGES,
                        "No pages yet",
                        "Add a page and start writing.",
                        actionLabel = "Add page",
                        onAction = { showCreate = true },
                    )
                }
            } else {
                item { Text("Pages", style = MaterialTheme.typography.labelLarge) }
                item { Spacer(Modifier.height(8.dp)) }
                item {
                    // The animation sits on the single item that wraps the whole group, so fade
                    // and placement apply to the group as a block, not to each row. motionMs()
                    // sets all three durations.
                    Column(
                        Modifier.animateItem(
                            fadeInSpec = tween(motionMs()),
                            fadeOutSpec = tween(motionMs()),
                            placementSpec = tween(motionMs()),
                        ),
                    ) {
                    ListGroup {
                        // Rows follow the order of the pages list exactly as the view model emits
                        // it. No sorting happens here.
                        pages.forEachIndexed { index, page ->
                            // A blank title shows as "Untitled".
                            val title = page.title.ifBlank { "Untitled" }
                            GroupRow(
                                title = title,
                                subtitle = editedLabel(page.updatedAt),
                                leading = {
                                    TooltipIconButton(
                                        tooltip = if (page.isPinned) "Unstar page" else "Star page (ranks it first in search)",
                                        onClick = { viewModel.togglePin(page.id, !page.isPinned) },
                                        modifier = Modifier.size(32.dp),
                                    ) {
                                        Icon(
                                            imageVector = if (page.isPinned) Icons.Filled.Star else Icons.Outlined.StarBorder,
                                            contentDescription = null, // the button's tooltip carries the meaning
                                            modifier = Modifier.size(18.dp),
                                            tint = if (page.isPinned) {
                                                MaterialTheme.colorScheme.primary
                                            } else {
                                                MaterialTheme.colorScheme.outline
                                            },
                                        )
                                    }
                                },
                                onClick = { navController.navigate(Routes.page(page.id)) },
                                onRename = { renaming = page },
                                onDelete = {
                                    viewModel.delete(page.id)
                                    scope.launch {
                                        // The page is already in the trash when the snackbar
                                        // appears, and Undo restores it. The scope ends when this
                                        // screen leaves composition, which cancels a pending
                                        // snackbar, so no Undo is offered after that. Blank or
                                        // whitespace-only titles show as "Untitled" so the label
                                        // is never empty.
                                        val label = page.title.ifBlank { "Untitled" }
                                        snackbarHostState.showUndoableTrash(label) { viewModel.restore(page.id) }
                                    }
                                },
                                menuLabel = "More page options",
                                deleteLabel = "Move page to trash",
                            )
                            // Dividers go only between rows. With three pages, indices 0 and 1 get
                            // one each and index 2, the last index, gets none.
                            if (index < pages.lastIndex) GroupDivider()
                        }
                    }
                    }
                }
            }
        }
    }
    }
    }

    // The dialogs sit outside the Scaffold and are driven only by the state above.
    if (showCreate) {
        NewPageDialog(
            penAvailable = penAvailable,
            onDismiss = { showCreate = false },
            onConfirm = { title, write ->
                showCreate = false
                pendingWrite = write
                pendingTitle = title
            },
        )
    }

    // On confirm, the entered text goes straight to rename with the page's id, then the dialog
    // closes. Dismissing leaves the title unchanged.
    renaming?.let { page ->
        NameDialog(
            title = "Rename page",
            label = "Title",
            initial = page.title,
            onDismiss = { renaming = null },
            onConfirm = {
                viewModel.rename(page.id, it)
                renaming = null
            },
        )
    }

    // Clearing pendingTitle first closes the dialog before the asynchronous create starts. The
    // write flag is copied into a local value so the navigation callback uses the choice made for
    // this page.
    pendingTitle?.let { title ->
        TemplateDialog(
            title = title,
            onPick = { template ->
                pendingTitle = null
                val write = pendingWrite
                viewModel.create(title, template, write) { id ->
                    // Open the new page straight away: written pages on their sheet, typed pages
                    // on the type surface.
                    navController.navigate(if (write) Routes.page(id) else Routes.typeDoc(id))
                }
            },
            onDismiss = { pendingTitle = null },
        )
    }
}

/**
 * Asks which of the [Templates.NAMES] templates a new page titled [title] starts from.
 * Dismissing it creates no page.
 */
@Composable
private fun TemplateDialog(
    title: String,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // A blank title is shown as "Untitled" in the dialog heading only. The raw title still goes to
    // create.
    val displayed = title.ifBlank { "Untitled" }
    TordetiaDialog(
        onDismiss = onDismiss,
        title = "Start \"$displayed\" with\u2026",
        buttons = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        content = {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each template name gets one chip, used as a one-tap button, so selected is
                // always false. The name "Blank" is labelled "Blank page", but onPick still
                // receives the raw name.
                Templates.NAMES.forEach { name ->
                    FilterChip(
                        selected = false,
                        onClick = { onPick(name) },
                        label = { Text(if (name == "Blank") "Blank page" else name) },
                    )
                }
            }
        },
    )
}

/**
 * The row subtitle with the time the page was last edited.
 */
private fun editedLabel(updatedAt: Long): String {
    // A formatter is built on every call using the default locale, with a medium date and a short
    // time. updatedAt is read as milliseconds since the epoch, as Date(Long) expects, and the
    // result is prefixed with "Edited ".
    val formatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
    return "Edited ${formatter.format(Date(updatedAt))}"
}
