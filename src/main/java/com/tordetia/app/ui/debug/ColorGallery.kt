/*
 * Renders a debug gallery of color tiles grouped into five titled sections. The sections cover the
 * active Material color scheme roles, the notebook accent list, and the semantic colors from
 * LocalTordetiaSemanticColors, including its heat and celebration lists. ColorGallery reads the
 * theme once. Each section then lays out Swatch tiles in a FlowRow that wraps to new rows as width
 * runs out. Every tile shows whatever theme and provider enclose the call site, so the gallery
 * reflects the current theme.
 */
package com.tordetia.app.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.NotebookColors
import com.tordetia.app.ui.theme.Spacing

@Composable
fun ColorGallery() {
    // Both palettes are read once at the top, so every swatch below comes from the same
    // composition-local values.
    val scheme = MaterialTheme.colorScheme
    val sem = LocalTordetiaSemanticColors.current
    GallerySection(title = "MATERIAL ROLES", subtitle = "Active colorScheme roles.") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Swatch("primary", scheme.primary)
            Swatch("onPrimary", scheme.onPrimary)
            Swatch("primaryContainer", scheme.primaryContainer)
            Swatch("onPrimaryContainer", scheme.onPrimaryContainer)
            Swatch("secondary", scheme.secondary)
            Swatch("surface", scheme.surface)
            Swatch("surfaceVariant", scheme.surfaceVariant)
            Swatch("background", scheme.background)
            Swatch("outline", scheme.outline)
            Swatch("outlineVariant", scheme.outlineVariant)
            Swatch("error", scheme.error)
            Swatch("errorContainer", scheme.errorContainer)
        }
    }

    GallerySection(title = "NOTEBOOK ACCENTS", subtitle = "Notebook.colorIndex 0–5.") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Tiles are generated from the list, so adding or removing NotebookColors entries
            // changes this row with no edit here. Labels use the zero-based list index, not a
            // stored id.
            NotebookColors.forEachIndexed { index, color ->
                Swatch("accent $index", color)
            }
        }
    }

    GallerySection(title = "SEMANTIC", subtitle = "Task 15 provider — success, streak, info, review grades.") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            Swatch("success", sem.success)
            Swatch("onSuccess", sem.onSuccess)
            Swatch("successContainer", sem.successContainer)
            Swatch("onSuccessContainer", sem.onSuccessContainer)
            Swatch("streak", sem.streak)
            Swatch("streakContainer", sem.streakContainer)
            Swatch("info", sem.info)
            Swatch("gradeAgain", sem.gradeAgain)
            Swatch("gradeHard", sem.gradeHard)
            Swatch("gradeGood", sem.gradeGood)
            Swatch("gradeEasy", sem.gradeEasy)
        }
    }

    GallerySection(title = "HEAT RAMP", subtitle = "Analytics activity levels 0–4.") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Index order is taken as ramp order, so "heat 0" is the first list entry and each
            // later tile the next level.
            sem.heat.forEachIndexed { index, color ->
                Swatch("heat $index", color)
            }
        }
    }

    GallerySection(title = "CELEBRATION", subtitle = "Achievement confetti palette.") {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Like the heat row, labels follow list position, and the row holds one tile per
            // celebration entry.
            sem.celebration.forEachIndexed { index, color ->
                Swatch("confetti $index", color)
            }
        }
    }
}

@Composable
private fun Swatch(name: String, color: Color) {
    // The fixed 76dp column makes every tile the same width, so wrapped rows line up. The label
    // gets more room than the 48dp square.
    Column(modifier = Modifier.width(76.dp)) {
        // Clip comes before background so the fill takes the rounded shape. The outlineVariant
        // border uses the same shape, so colors close to the page color, such as surface or
        // background, still show an edge.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(MaterialTheme.shapes.small)
                .background(color)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.small),
        )
        // With maxLines 2, a long role name such as onPrimaryContainer can wrap once inside 76dp.
        // Anything past two lines is cut off.
        Text(
            text = name,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
