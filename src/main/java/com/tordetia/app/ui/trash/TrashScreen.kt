/*
 * Shows the soft-deleted notebooks, sections and pages from the view model's trash contents, and
 * lets the user restore items or delete them for good. TrashScreen reads the contents as Compose
 * state and builds a lazy list: a header, a note, then either an empty placeholder or up to three
 * categories made by trashCategory. Each category holds TrashRow entries. A row's restore button
 * calls the view model at once. Its delete button only records a pending PurgeTarget, and the
 * confirm dialog at the end of TrashScreen runs that target. Emptying the whole trash goes through
 * a second dialog in the same way.
 */
package com.tordetia.app.ui.trash

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Book
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.platform.DesktopInfo
import com.tordetia.app.ui.common.ConfirmDeleteDialog
import com.tordetia.app.ui.common.GroupDivider
import com.tordetia.app.ui.common.ListGroup
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.PageGutter

/** The Trash *list*: everything soft-deleted, restorable. Restore puts an item back where it
 *  came from (a restored notebook keeps its sections and pages); deleting here is permanent. */
@Composable
fun TrashScreen(
    navController: NavHostController,
    viewModel: TrashViewModel = viewModel(factory = TrashViewModel.factory(appContainer())),
) {
    // Recomposes the screen whenever the view model publishes new trash contents, so restored or
    // purged items drop out without any refresh here.
    val contents by viewModel.contents.collectAsState()
    // Pending single-item purge: null means no dialog is shown. The target carries its own purge
    // call, so one dialog serves notebooks, sections and pages alike.
    var purging by remember { mutableStateOf<PurgeTarget?>(null) }
    // Separate flag for the whole-trash dialog, so it never mixes with a pending single-item
    // purge.
    var confirmEmpty by remember { mutableStateOf(false) }

    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(start = PageGutter, end = PageGutter, top = Spacing.xxs, bottom = Spacing.lg),
        ) {
            // The header's "Empty trash…" action exists only while something is in the trash,
            // because there is nothing to empty otherwise.
            item {
                ScreenHeader(
                    title = "Trash",
                    onBack = { navController.popBackStack() },
                    actions = {
                        if (!contents.isEmpty) {
                            TooltipIconButton(
                                tooltip = "Empty trash\u2026",
                                onClick = { confirmEmpty = true },
                            ) { Text("Empty trash\u2026", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelLarge) }
                        }
                    },
                )
            }
            item { Text("Items delete for good from here.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }

            // A single centered placeholder replaces all three categories when the trash has
            // nothing in it.
            if (contents.isEmpty) {
                item {
                    Box(Modifier.fillMaxWidth().padding(top = Spacing.xxxl), contentAlignment = Alignment.Center) {
                        Text("Trash is empty.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                // Categories appear in a fixed order of notebooks, then sections, then pages. Each
                // one emits nothing if its list is empty.
                trashCategory("NOTEBOOKS", contents.notebooks, Icons.Outlined.Book,
                    name = { it.name }, deletedAt = { it.deletedAt }, caption = "Notebook · contents restore with it",
                    onRestore = { viewModel.restoreNotebook(it.id) },
                    onPurge = { purging = PurgeTarget("\"${it.name}\" and everything in it") { viewModel.purgeNotebook(it.id) } },
                )
                trashCategory("SECTIONS", contents.sections, Icons.Outlined.Folder,
                    name = { it.name }, deletedAt = { it.deletedAt }, caption = "Section · pages restore with it",
                    onRestore = { viewModel.restoreSection(it.id) },
                    onPurge = { purging = PurgeTarget("\"${it.name}\" and its pages") { viewModel.purgeSection(it.id) } },
                )
                // A blank title falls back to "Untitled" in both the row and the dialog title, so
                // a title of "  " reads as "Untitled" in both places.
                trashCategory("PAGES", contents.pages, Icons.Outlined.Description,
                    name = { it.title.ifBlank { "Untitled" } }, deletedAt = { it.deletedAt }, caption = "Page",
                    onRestore = { viewModel.restorePage(it.id) },
                    onPurge = { purging = PurgeTarget("\"${it.title.ifBlank { "Untitled" }}\"") { viewModel.purgePage(it.id) } },
                )
            }
        }
    }

    // The dialog stays up while a target is pending. Confirm runs the captured purge and then
    // clears the target, while dismiss clears it without purging.
    purging?.let { target ->
        ConfirmDeleteDialog(
            title = target.name,
            message = "It will be removed permanently.",
            onDismiss = { purging = null },
            onConfirm = { target.onConfirm(); purging = null },
        )
    }
    // Confirm calls emptyTrash once for everything, instead of purging item by item from this
    // screen.
    if (confirmEmpty) {
        ConfirmDeleteDialog(
            title = "everything in Trash",
            message = "All items here will be removed permanently.",
            onDismiss = { confirmEmpty = false },
            onConfirm = { viewModel.emptyTrash(); confirmEmpty = false },
        )
    }
}

/** One Trash category section (notebooks / sections / pages); skipped when it has no items. */
private fun <T> LazyListScope.trashCategory(
    label: String,
    items: List<T>,
    icon: ImageVector,
    name: (T) -> String,
    deletedAt: (T) -> Long?,
    caption: String,
    onRestore: (T) -> Unit,
    onPurge: (T) -> Unit,
) {
    // An empty list returns before adding anything, so no orphan label, spacer or empty group
    // appears.
    if (items.isEmpty()) return
    item { SectionLabel(label) }
    item { Spacer(Modifier.height(1.dp)) }
    // All rows of a category sit inside one lazy item, so the whole group is composed together
    // rather than row by row.
    item {
        ListGroup {
            // The subtitle adds the relative deletion time only when deletedAt is non-null. For
            // example, "Page" becomes "Page · <relative time>", or stays "Page" when there is no
            // time.
            items.forEachIndexed { index, item ->
                val cap = caption + (deletedAt(item)?.let { " · ${relativeTime(it)}" } ?: "")
                TrashRow(
                    icon = icon, title = name(item), subtitle = cap,
                    onRestore = { onRestore(item) }, onDelete = { onPurge(item) },
                )
                // Dividers go only between rows. Three items get dividers after index 0 and 1, not
                // after the last one.
                if (index < items.lastIndex) GroupDivider()
            }
        }
    }
    // Spacer that separates this category from the next one.
    item { Spacer(Modifier.height(8.dp)) }
}

/**
 * One trash entry: an icon, a one-line title and subtitle, a Restore text button, and a delete
 * icon. Both callbacks are passed straight to their buttons.
 */
@Composable
private fun TrashRow(icon: ImageVector, title: String, subtitle: String, onRestore: () -> Unit, onDelete: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp, top = 10.dp, bottom = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(14.dp))
        // Weight 1 gives the text column whatever width the icon and buttons leave, so long titles
        // are cut with an ellipsis instead of pushing the buttons off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // Restore acts without confirmation, unlike delete, which only opens the confirm dialog
        // through onDelete.
        TooltipIconButton(tooltip = "Restore to its original place", onClick = onRestore) {
            Text("Restore", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelLarge)
        }
        TooltipIconButton(tooltip = "Delete permanently\u2026", onClick = onDelete) {
            Icon(Icons.Outlined.Delete, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Relative-time formatting is delegated entirely to DesktopInfo.
 */
private fun relativeTime(ts: Long): String = DesktopInfo.relativeTime(ts)
