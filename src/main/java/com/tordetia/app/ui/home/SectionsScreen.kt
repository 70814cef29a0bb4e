/*
 * Shows one notebook's sections as a scrolling list under a header with the notebook's cover, its
 * title, a PDF download button and a New Section button, and lets the user create, rename and
 * trash sections. SectionsScreen reads the notebook, its sections and per-section stats from
 * SectionsViewModel as Compose state, and sends create, rename and delete calls back to it. Local
 * state flags decide which name dialog is open. A handler registered with the shortcut registry
 * opens the create dialog while the screen is composed. One snackbar host serves both the PDF
 * helper and the trash undo.
 */
package com.tordetia.app.ui.home

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.data.db.Section
import com.tordetia.app.platform.DesktopInfo
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.GroupRow
import com.tordetia.app.ui.common.TordetiaSnackbarHost
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.NameDialog
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.rememberNotebookPdfDownload
import com.tordetia.app.ui.navigation.LocalShortcutRegistry
import com.tordetia.app.ui.navigation.Routes
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.paper.NotebookCover
import com.tordetia.app.ui.shell.CenteredBrowse
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.NotebookColors
import com.tordetia.app.ui.theme.PageGutter
import kotlinx.coroutines.launch

/** Lists the sections of a notebook; each row opens that section. */
@Composable
fun SectionsScreen(
    navController: NavHostController,
    notebookId: String,
    viewModel: SectionsViewModel = viewModel(factory = SectionsViewModel.factory(appContainer(), notebookId)),
) {
    // Each collected value is read through a delegate, so any new emission from the view model
    // recomposes the parts of the screen that read it.
    val notebook by viewModel.notebook.collectAsState()
    val sections by viewModel.sections.collectAsState()
    // sectionStats is looked up by section id below, and each entry is split into a page count and
    // an optional edit time.
    val sectionStats by viewModel.sectionStats.collectAsState()
    // Three paths set this flag: the registered shortcut, the New Section button and the empty
    // state's action. The create dialog at the end of the screen is shown only while it is true.
    var showCreate by remember { mutableStateOf(false) }

    val registry = LocalShortcutRegistry.current
    // The handler is registered under the literal pattern string, and the same string is used to
    // unregister it on dispose. This keeps it active only while the screen is composed. Keying on
    // registry re-registers the handler if a different registry is provided.
    DisposableEffect(registry) { registry.register("notebook/{notebookId}") { showCreate = true }; onDispose { registry.unregister("notebook/{notebookId}") } }

    // Holds the section whose rename dialog is open; null means no rename dialog is shown.
    var renaming by remember { mutableStateOf<Section?>(null) }
    // Remembered so the same host survives recomposition. Both the PDF helper and the trash-undo
    // snackbar post to it.
    val snackbar = remember { SnackbarHostState() }
    // Coroutines launched here, such as the undo snackbar, are cancelled when the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // pdf.busyId is the id of the notebook whose PDF is being made, or null when no PDF is in
    // progress.
    val pdf = rememberNotebookPdfDownload(snackbar)

    Scaffold(
        snackbarHost = { TordetiaSnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        NotebookIndexFrame(navController, notebookId, null) {
            // The Scaffold's inner padding is applied here, so the list keeps clear of the
            // snackbar host area.
            CenteredBrowse(modifier = Modifier.fillMaxSize().padding(padding)) {
                // The list holds the header row, a fixed spacer and then exactly one of three
                // states: a loading placeholder, the empty state, or the grouped section rows.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(
                        start = PageGutter,
                        top = Spacing.xxs,
                        end = PageGutter,
                        bottom = Spacing.xl,
                    ),
                ) {
                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The cover appears only once the notebook has loaded. mod keeps any
                            // colorIndex, including a negative one, inside NotebookColors: for
                            // example, -1.mod(8) is 7.
                            notebook?.let { nb ->
                                NotebookCover(
                                    color = NotebookColors[nb.colorIndex.mod(NotebookColors.size)],
                                    modifier = Modifier.padding(top = Spacing.lg).size(width = 44.dp, height = 56.dp),
                                    pages = 1,
                                    contentPadding = PaddingValues(0.dp),
                                ) {}
                                Spacer(Modifier.width(Spacing.md))
                            }
                            // The title falls back to "Sections" until the notebook loads.
                            // weight(1f) lets the header take the remaining row width after the
                            // optional cover.
                            ScreenHeader(
                                title = notebook?.name ?: "Sections",
                                modifier = Modifier.weight(1f),
                                eyebrow = "Notebook",
                            ) {
                                // The button is disabled whenever any PDF is in progress, not only
                                // this notebook's. This allows one download at a time from here.
                                OutlinedButton(
                                    onClick = { pdf.start(notebookId) },
                                    enabled = pdf.busyId == null,
                                    shape = MaterialTheme.shapes.small,
                                ) {
                                    Icon(Icons.Outlined.PictureAsPdf, null, Modifier.size(18.dp))
                                    Spacer(Modifier.width(6.dp))
                                    // The busy label shows only when the PDF in progress is this
                                    // notebook's. For example, busyId "a" with notebookId "b"
                                    // leaves the button disabled but still labelled "Download
                                    // PDF".
                                    Text(if (pdf.busyId == notebookId) "Making PDF…" else "Download PDF")
                                }
                                Spacer(Modifier.width(Spacing.xs))
                                Button(onClick = { showCreate = true }, shape = MaterialTheme.shapes.small) {
                                    Text("New Section")
                                }
                            }
                        }
                    }
                    item { Spacer(Modifier.height(28.dp)) }

                    // Hold the space until the first sections result has arrived.
                    if (!viewModel.sectionsLoaded) {
                        item { Box(Modifier.height(120.dp)) }
                    } else if (sections.isEmpty()) {
                        item {
                            // Shown only after sections have loaded and the list is empty, so a
                            // slow first load never flashes this message.
                            EmptyState(
                                kind = EmptyIllustrationKind.SECTIONS,
                                title = "No sections yet",
                                body = "Sections group related pages. Add one to get started.",
                                actionLabel = "Add section",
                                onAction = { showCreate = true },
                            )
                        }
                    } else {
                        item { SectionDrawerAnchor() }
                        item { SectionListEyebrow() }
                        item {
                            // All rows sit inside this single lazy item, so animateItem fades and
                            // moves the whole group as one unit rather than animating each row.
                            // All three animations use the same motionMs() duration.
                            Column(
                                Modifier.animateItem(
                                    fadeInSpec = tween(motionMs()),
                                    fadeOutSpec = tween(motionMs()),
                                    placementSpec = tween(motionMs()),
                                ),
                            ) {
                                ListGroup {
                                    sections.forEachIndexed { index, s ->
                                        val stat = sectionStats[s.id]
                                        // A null stat gives "No pages yet". A stat with count 1
                                        // and no edit time gives "1 page". Count 3 with an edit
                                        // time gives "3 pages · Edited " followed by the relative
                                        // time. A stat whose count is 0 reads "0 pages", not "No
                                        // pages yet".
                                        val meta = stat?.let {
                                            val (count, edited) = it
                                            "$count page${if (count == 1) "" else "s"}" +
                                                (edited?.let { " · Edited ${DesktopInfo.relativeTime(it)}" } ?: "")
                                        } ?: "No pages yet"
                                        // The leading tab's alpha is 1 minus (index % 4) times
                                        // 0.18, so rows 0 to 3 get 1.0, 0.82, 0.64 and 0.46, and
                                        // row 4 starts again at 1.0. Before the notebook loads,
                                        // colour index 0 is used. Delete removes the section first
                                        // and only then offers Undo.
                                        GroupRow(
                                            title = s.name,
                                            onClick = { navController.navigate(Routes.section(s.id)) },
                                            subtitle = meta,
                                            leading = {
                                                // Tab cue in the notebook's colour, fading over every four rows.
                                                val base = NotebookColors[(notebook?.colorIndex ?: 0).mod(NotebookColors.size)]
                                                val opacity = 1f - index % 4 * 0.18f
                                                Box(
                                                    Modifier.size(width = 10.dp, height = 30.dp)
                                                        .background(
                                                            base.copy(alpha = opacity),
                                                            RoundedCornerShape(topEnd = 4.dp, bottomEnd = 4.dp),
                                                        ),
                                                )
                                            },
                                            onRename = { renaming = s },
                                            onDelete = {
                                                viewModel.delete(s.id)
                                                scope.launch {
                                                    // The snackbar suspends until it is dismissed,
                                                    // times out or has its action taken. The section
                                                    // is already deleted before this runs; only an
                                                    // explicit Undo restores it.
                                                    showSectionTrashUndo(snackbar, s, viewModel)
                                                }
                                            },
                                            menuLabel = "More section options",
                                            deleteLabel = "Move section to trash",
                                        )
                                        // A divider goes between rows only, so none follows the
                                        // last row. A single section gets no divider.
                                        if (index < sections.lastIndex) GroupDivider()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Confirming creates a section with the typed name and closes the dialog; dismissing only
    // closes it.
    if (showCreate) {
        NameDialog(
            "New section",
            "Name",
            confirmLabel = "Create",
            onDismiss = { showCreate = false },
            onConfirm = { name ->
                viewModel.create(name)
                showCreate = false
            },
        )
    }
    // The dialog is prefilled with the section's current name. Confirming renames by id, so later
    // changes to the list do not affect which section is renamed.
    renaming?.let { s ->
        NameDialog(
            "Rename section",
            "Name",
            initial = s.name,
            onDismiss = { renaming = null },
            onConfirm = { name ->
                viewModel.rename(s.id, name)
                renaming = null
            },
        )
    }
}

/** Centered empty state for a browse list that has no rows. */
@Composable
fun BrowseEmpty(title: String, body: String) {
    // The 48dp top padding sets the message below the list's header instead of centring it
    // vertically on the screen.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.headlineSmall,
            color = MaterialTheme.colorScheme.onBackground,
        )
        Spacer(Modifier.height(8.dp))
        // Centre alignment keeps the body text centred when it wraps onto several lines under the
        // title.
        Text(
            text = body,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/** Where the section rows begin: a little room below the header's last line. */
@Composable
private fun SectionDrawerAnchor() {
    // This is its own lazy item placed before the label, so the space scrolls along with the rows.
    Spacer(Modifier.height(Spacing.xxs))
}

/** The small label over the section rows. */
@Composable
private fun SectionListEyebrow() {
    // The label uses the same muted onSurfaceVariant colour as BrowseEmpty's body text, and its
    // bottom padding separates it from the first row.
    Text(
        "Sections",
        modifier = Modifier.padding(bottom = Spacing.xs),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
