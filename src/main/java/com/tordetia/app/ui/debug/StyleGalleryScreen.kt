/*
 * Lays out the theme's tokens on one screen so they can be checked by eye. StyleGalleryScreen puts
 * a header with a back action and a series of gallery blocks in a centred, width-capped scrolling
 * column. Each block goes through GallerySection for its label, caption and top spacing. The
 * typography, spacing and icon galleries each build a fixed list of name and value pairs and draw
 * one row or cell per pair. They read the values from MaterialTheme and the theme objects when
 * they compose, so the screen shows whatever the active theme supplies.
 */
package com.tordetia.app.ui.debug

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.ui.text.TextStyle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.tordetia.app.ui.common.ScreenHeader
import com.tordetia.app.ui.common.ScrollbarColumn
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.theme.IconSizes
import com.tordetia.app.ui.theme.ListMaxWidth
import com.tordetia.app.ui.theme.PageGutter
import com.tordetia.app.ui.theme.Spacing

/** The style gallery (route style-gallery): colours, type, spacing, icons and components of the theme. */
@Composable
fun StyleGalleryScreen(nav: NavHostController) {
    // Scaffold supplies the background colour, and its inner padding goes to the scroll column so
    // content is inset by whatever the scaffold reserves.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        ScrollbarColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                Column(Modifier.widthIn(max = ListMaxWidth).fillMaxWidth().padding(horizontal = PageGutter)) {
                    ScreenHeader(
                        title = "Style gallery",
                        onBack = { nav.popBackStack() },
                        subtitle = "Every colour, type style, space and icon the app draws with.",
                    )
                    // The blocks render top to bottom in this order, each spaced from the one
                    // before by GallerySection's top padding.
                    ColorGallery()
                    TypographyGallery()
                    SpacingGallery()
                    IconGallery()
                    ComponentGallery()
                    Spacer(Modifier.height(Spacing.xl))
                }
            }
        }
    }
}

/** One gallery block: a label, a line saying what it shows, then [content]. */
@Composable
fun GallerySection(title: String, subtitle: String, content: @Composable ColumnScope.() -> Unit) {
    // The lg top padding on every section provides the gap between consecutive blocks.
    Column(Modifier.fillMaxWidth().padding(top = Spacing.lg)) {
        SectionLabel(title)
        Spacer(Modifier.height(Spacing.xxs))
        Text(subtitle, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(Spacing.sm))
        content()
    }
}

/**
 * Shows each Material 3 text style from the current theme: its name in a fixed column beside a
 * sample line set in that style. The names are typed by hand next to their values, so a name is
 * only a label and is not used to look the style up.
 */
@Composable
fun TypographyGallery() {
    val t = MaterialTheme.typography
    val styles: List<Pair<String, TextStyle>> = listOf(
        "displaySmall" to t.displaySmall, "headlineLarge" to t.headlineLarge, "headlineMedium" to t.headlineMedium,
        "headlineSmall" to t.headlineSmall, "titleLarge" to t.titleLarge, "titleMedium" to t.titleMedium,
        "titleSmall" to t.titleSmall, "bodyLarge" to t.bodyLarge, "bodyMedium" to t.bodyMedium,
        "bodySmall" to t.bodySmall, "labelLarge" to t.labelLarge, "labelMedium" to t.labelMedium,
        "labelSmall" to t.labelSmall,
    )
    GallerySection(title = "TYPOGRAPHY", subtitle = "Active typography roles.") {
        styles.forEach { (name, style) ->
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // The 140dp width lines all the samples up at the same starting x.
                Text(name, Modifier.width(140.dp), style = t.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // maxLines = 1 keeps large styles to one line, so every row stays one line high.
                Text("Notes that link themselves", style = style, color = MaterialTheme.colorScheme.onSurface, maxLines = 1)
            }
        }
    }
}

/**
 * Shows each spacing step as a label with its size and a bar exactly that wide, so the steps can
 * be compared side by side.
 */
@Composable
fun SpacingGallery() {
    val steps: List<Pair<String, Dp>> = listOf(
        "xxs" to Spacing.xxs, "xs" to Spacing.xs, "sm" to Spacing.sm, "md" to Spacing.md,
        "lg" to Spacing.lg, "xl" to Spacing.xl, "xxl" to Spacing.xxl, "xxxl" to Spacing.xxxl,
    )
    GallerySection(title = "SPACING", subtitle = "Spacing steps; PageGutter is lg.") {
        steps.forEach { (name, dp) ->
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                // toInt truncates, so a fractional step such as 2.5dp would show as 2dp.
                Text("$name · ${dp.value.toInt()}dp", Modifier.width(140.dp), style = MaterialTheme.typography.labelSmall)
                // The bar width is the step itself, with a fixed 12dp height.
                Box(Modifier.size(width = dp, height = 12.dp).background(MaterialTheme.colorScheme.primary))
            }
        }
    }
}

/**
 * Shows a fixed set of outlined icons, each at the compact and bar sizes next to each other above
 * its name.
 */
@Composable
fun IconGallery() {
    val icons: List<Pair<String, ImageVector>> = listOf(
        "Add" to Icons.Outlined.Add, "Delete" to Icons.Outlined.Delete, "EditNote" to Icons.Outlined.EditNote,
        "Home" to Icons.Outlined.Home, "PictureAsPdf" to Icons.Outlined.PictureAsPdf, "Search" to Icons.Outlined.Search,
        "Settings" to Icons.Outlined.Settings, "Star" to Icons.Outlined.Star,
    )
    GallerySection(title = "ICONS", subtitle = "Outlined icons at the compact and bar sizes.") {
        // FlowRow wraps the cells onto new lines when the row runs out of width, with md gaps
        // across and sm gaps down.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            icons.forEach { (name, icon) ->
                Column(Modifier.width(76.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The icons carry no description because the text below names them. The
                        // dimmer tint marks the compact copy.
                        Icon(icon, null, Modifier.size(IconSizes.compact), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(Spacing.xxs))
                        Icon(icon, null, Modifier.size(IconSizes.bar), tint = MaterialTheme.colorScheme.onSurface)
                    }
                    Text(name, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
