/*
 * Renders the link panel for a page from two caller-supplied lists, holding no state of its own.
 * Backlinks arrive as Page objects and are opened through onOpen with the whole page, while
 * outgoing links arrive as bare title strings and are passed back through onOpenOutgoing as those
 * strings.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.AssistChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.tordetia.app.data.db.Page

/**
 * Lists the pages that link to this one ("Linked mentions") and the titles this page links to
 * ("Links from here") as chips, or a short hint when there are no links either way.
 */
@Composable
fun BacklinksPanel(
    backlinks: List<Page>,
    outgoing: List<String>,
    onOpen: (Page) -> Unit,
    onOpenOutgoing: (String) -> Unit,
) {
    // The divider and first gap are drawn in every case, the empty hint included, so the panel is
    // always set apart from the content above it.
    HorizontalDivider()
    Spacer(Modifier.height(12.dp))
    if (backlinks.isEmpty() && outgoing.isEmpty()) {
        // No links in either direction: explain how to create one.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Link, null, Modifier.size(18.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.size(8.dp))
            Text(
                "Type [[ to link this page to another. Links in and out of this page show up here " +
                    "and in the Web.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Leaving here skips both section checks below, which would draw nothing anyway because
        // both lists are empty.
        return
    }
    // Each section appears only when its own list has entries, so a page with outgoing links alone
    // shows just the second heading. The count in the heading is the list size, so three linking
    // pages read "Linked mentions · 3".
    if (backlinks.isNotEmpty()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Link, null, tint = MaterialTheme.colorScheme.secondary)
            Spacer(Modifier.size(8.dp))
            Text(
                "Linked mentions · ${backlinks.size}",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // ifBlank also treats a whitespace-only title as missing, so such a page gets the
            // "Untitled" label.
            backlinks.forEach { p ->
                AssistChip(onClick = { onOpen(p) }, label = { Text(p.title.ifBlank { "Untitled" }) })
            }
        }
    }
    if (outgoing.isNotEmpty()) {
        // This gap is added even when there are no backlinks, so it then sits directly under the
        // top gap.
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Link, null, tint = MaterialTheme.colorScheme.secondary)
            Spacer(Modifier.size(8.dp))
            Text(
                "Links from here · ${outgoing.size}",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // Titles are shown as given, with no blank fallback, and a title repeated in the list
            // yields one chip per occurrence.
            outgoing.forEach { title ->
                AssistChip(onClick = { onOpenOutgoing(title) }, label = { Text(title) })
            }
        }
    }
}
