/*
 * Draws a headed, clickable list on a paper sheet. PageIndex lays out a header row holding the
 * heading and an optional action, then a rule, then either the empty message or one IndexRow per
 * entry with rules between rows. Each IndexRow keeps its own interaction source, which the click,
 * the focus ring and the hover tracking all share, so hovering drives both the background wash and
 * the title colour. The header text, the empty message and each row's text all start at
 * IndexTextStart.
 */
package com.tordetia.app.ui.paper

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.common.Motion
import com.tordetia.app.ui.common.focusRing
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.ui.common.motionDuration
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.TordetiaEase

/**
 * The Paper "page-index" list: a [PaperSheet] whose header has a ruled heading, then rows with a
 * hairline divider between them and a marker column at the left. Each row is a full chooser —
 * hand cursor, focus ring, and a wash on hover. Use [IndexTextStart] on any hand-built row so it
 * lines up with these.
 */
@Composable
fun PageIndex(
    heading: String,
    entries: List<IndexEntry>,
    modifier: Modifier = Modifier,
    empty: String? = null,
    action: (@Composable () -> Unit)? = null,
) {
    val paper = LocalPaperColors.current
    // marginAt is 40.dp, the same width as the marker column in IndexRow.
    PaperSheet(modifier, margin = true, marginAt = 40.dp, padding = 0.dp) {
        // Ruled header — heading, with an optional trailing action.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = IndexTextStart, top = Spacing.sm, end = Spacing.xs, bottom = Spacing.xxs)
                .height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the heading take all the width left over, which pushes the action to
            // the trailing edge; the heading semantics mark this text as a heading for
            // accessibility navigation.
            Text(
                heading,
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier
                    .weight(1f)
                    .semantics { heading() },
            )
            // With no action, nothing is drawn here and the heading fills the row.
            action?.invoke()
        }
        HorizontalDivider(color = paper.rule)
        // An empty list with a null empty message renders only the header and its rule.
        if (entries.isEmpty()) {
            if (empty != null) {
                Text(
                    empty,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(start = IndexTextStart, top = Spacing.md, end = Spacing.md, bottom = Spacing.lg),
                )
            }
        } else {
            entries.forEachIndexed { i, entry ->
                IndexRow(entry)
                // Rules go only between rows: with 3 entries lastIndex is 2, so rules follow rows
                // 0 and 1 and none follows the last. The header rule already sits above the first
                // row.
                if (i < entries.lastIndex) HorizontalDivider(color = paper.rule)
            }
            // This bottom spacer exists only when there are rows; the empty message adds its own
            // bottom padding instead.
            Spacer(Modifier.height(Spacing.xxs))
        }
    }
}

/** The X where row text starts — just past the marker column ([IndexRow]'s 40dp). */
val IndexTextStart: Dp = 56.dp

@Composable
private fun IndexRow(entry: IndexEntry) {
    // remember keeps the same source across recompositions. Because it is passed to clickable,
    // that modifier's hover and focus interactions flow into it, where focusRing and
    // collectIsHoveredAsState read them.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Hover wash — the primary container at low alpha, sitting under the marker and text.
    val wash by animateColorAsState(
        targetValue = if (hovered) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f) else Color.Transparent,
        animationSpec = tween(motionDuration(Motion.HOVER), easing = TordetiaEase),
        label = "indexRow",
    )
    // indication = null turns off the default ripple, so the wash, the title colour and the focus
    // ring are the only visual feedback. padding comes last so the 10dp vertical band lies inside
    // the washed and clickable area.
    Row(
        Modifier
            .fillMaxWidth()
            .background(wash)
            .focusRing(interaction, RoundedCornerShape(4.dp))
            .handCursor()
            .clickable(interactionSource = interaction, indication = null, role = Role.Button, onClick = entry.onClick)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Marker column — fixed width so titles and the divider line up across rows.
        Box(modifier = Modifier.width(40.dp), contentAlignment = Alignment.Center) {
            SubjectMarker(entry.marker, height = 20.dp)
        }
        // 56dp − 40dp leaves a 16dp gap, so the titles start exactly at IndexTextStart. Changing
        // either value shifts the rows out of line with the header.
        Spacer(Modifier.width(IndexTextStart - 40.dp))
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The title switches to primary as soon as hovered changes, with no animation, unlike
            // the wash.
            Text(
                entry.title,
                style = MaterialTheme.typography.titleSmall,
                color = if (hovered) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                entry.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // When trailing is null, no text is drawn, and the weighted column takes the full
        // remaining width.
        if (entry.trailing != null) {
            Text(
                entry.trailing,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = Spacing.md),
            )
        }
    }
}
