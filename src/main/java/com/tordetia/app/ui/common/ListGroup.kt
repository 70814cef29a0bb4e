package com.tordetia.app.ui.common

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.paper.InkDash
import com.tordetia.app.ui.paper.rememberUnderlineReveal
import com.tordetia.app.ui.shell.Workspace
import com.tordetia.app.ui.theme.IconSizes
import com.tordetia.app.ui.theme.TordetiaEase
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.Spacing

/**
 * A bordered grouping container — a single rounded surface that holds
 * dividers-joined rows, so a list reads as one grouped card instead of a stack
 * of individually bordered cards.
 *
 * The container is intentionally **content-arrangement-agnostic**: it just
 * clips + borders the surface and lays rows out top→bottom. Whether rows are
 * separated by hairline dividers is decided by the code inside (see
 * [GroupDivider]).
 */
@Composable
fun ListGroup(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shapes = MaterialTheme.shapes
    val colors = MaterialTheme.colorScheme

    // Clipping comes before the background, so both the surface fill and child rows (including a
    // pressed row's wash) are cut to the rounded shape. The border then traces the same shape.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shapes.large)
            .background(colors.surface)
            .border(
                width = 1.dp,
                color = LocalPaperColors.current.paperLine,
                shape = shapes.large,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * A card-style grouped surface — clipped, bordered, no internal layout. Used
 * where the content IS a single card rather than a list of dividers-joined
 * rows. The [color] lets callers wash the surface while keeping one consistent
 * silhouette + border across the app's card surfaces.
 */
@Composable
fun GroupSurface(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surface,
    content: @Composable () -> Unit,
) {
    val shapes = MaterialTheme.shapes

    // Same clip, fill and border order as ListGroup. Unlike ListGroup, it does not fill the width,
    // so it sizes to its content unless the caller's modifier says otherwise.
    Box(
        modifier = modifier
            .clip(shapes.large)
            .background(color)
            .border(
                width = 1.dp,
                color = LocalPaperColors.current.paperLine,
                shape = shapes.large,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

/**
 * A hairline divider between stacked rows inside a [ListGroup], tinted
 * `.outlineVariant` and inset [startInset] to align past a row's leading glyph.
 */
@Composable
fun GroupDivider(startInset: Dp = Spacing.md) {
    // Only the start edge is inset, so the divider still runs to the container's end edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = startInset),
        color = MaterialTheme.colorScheme.outlineVariant,
    )
}

/** A trailing chevron — the drill-in affordance, tinted a quiet `.outline`. */
@Composable
private fun RowChevron() {
    Icon(
        imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
        contentDescription = null, // decorative adornment — row carries the semantics
        modifier = Modifier.size(IconSizes.compact),
        tint = MaterialTheme.colorScheme.outline,
    )
}

/**
 * A tappable list/group row. Clickable row with an optional leading slot,
 * optional subtitle, optional tail slot, a labeled ⋯ menu (shown when any of
 * the menu callbacks is set) and a trailing chevron. The delete item is tinted
 * with the error colour.
 *
 * Right-click anywhere on the row opens the menu at the click point; the ⋯
 * button and a long click open it at DpOffset.Zero.
 */
@Composable
fun GroupRow(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    tail: (@Composable RowScope.() -> Unit)? = null,
    onRename: (() -> Unit)? = null,
    onChangeColor: (() -> Unit)? = null,
    onDownloadPdf: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
    menuLabel: String = "More options",
    deleteLabel: String = "Move to trash",
) {
    val colors = MaterialTheme.colorScheme
    val type = MaterialTheme.typography

    // Single shared menu state — both ⋯ click AND right-click open this same
    // popup; the click flavour sets offset = Zero (anchored below the button),
    // the right-click flavour sets offset = click position (anchored at the
    // pointer).
    var menuOpen by remember { mutableStateOf(false) }
    var menuOffset by remember { mutableStateOf(DpOffset.Zero) }
    // This is read during composition so the secondary-click handler can convert pixels to dp.
    val density = androidx.compose.ui.platform.LocalDensity.current

    // This one flag gates the long click, the right-click, the ⋯ button and the DropdownMenu. With
    // no callbacks, the row is a plain click target.
    val hasMenu = onRename != null || onChangeColor != null || onDownloadPdf != null || onDelete != null
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val hovered by interaction.collectIsHoveredAsState()
    // The row wash: press = `.primaryContainer`, hover = a lighter alpha of
    // it. Animates over 140 ms.
    val targetBg = when {
        pressed -> colors.primaryContainer
        // Hover uses the press colour at 0.55 alpha, so hover and press read as the same wash at
        // two strengths.
        hovered -> colors.primaryContainer.copy(alpha = 0.55f)
        else -> Color.Transparent
    }
    val rowBg by animateColorAsState(
        targetValue = targetBg,
        animationSpec = androidx.compose.animation.core.tween(
            durationMillis = motionDuration(Motion.HOVER),
            easing = TordetiaEase,
        ),
        label = "rowWash",
    )

    // The DropdownMenu is a sibling of the row inside this Box, so the menu anchors to the row's
    // bounds. The caller's modifier goes on the row, not on the Box.
    Box(modifier = Modifier) {
        val rowMod = modifier
            .fillMaxWidth()
            .handCursor()
            .combinedClickable(
                interactionSource = interaction,
                indication = null, // the wash above IS the indication — no ripple
                onClick = onClick,
                onLongClick = if (hasMenu) ({
                    // The offset is reset to Zero so that a long click after a right-click opens
                    // below the row, not at the stale pointer position.
                    menuOffset = DpOffset.Zero
                    menuOpen = true
                }) else null,
            )
            .onSecondaryClick { position: Offset ->
                if (hasMenu) {
                    with(density) {
                        // The reported position is in pixels and DpOffset needs dp. It is
                        // converted with the density captured at composition, since
                        // CompositionLocals cannot be read inside this callback.
                        menuOffset = DpOffset(
                            x = position.x.toDp(),
                            y = position.y.toDp(),
                        )
                    }
                    menuOpen = true
                }
            }
            .background(rowBg)
            .focusRing(interaction, RectangleShape)

        // Padding is applied after the click, wash and focus modifiers, so those cover the whole
        // padded row. Rows with a subtitle get less vertical padding, which offsets their extra
        // text line.
        androidx.compose.foundation.layout.Row(
            modifier = rowMod.padding(horizontal = Spacing.md, vertical = if (subtitle != null) Spacing.sm else Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) {
                leading()
                Spacer(Modifier.width(Spacing.sm))
            }
            // Text column takes the remaining width so the ⋯ and chevron stay
            // tucked against the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = title,
                    color = colors.onSurface,
                    style = type.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(
                        text = subtitle,
                        color = colors.onSurfaceVariant,
                        style = type.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            if (tail != null) {
                tail()
                Spacer(Modifier.width(Spacing.xxs))
            }
            if (hasMenu) {
                TooltipIconButton(
                    tooltip = menuLabel,
                    onClick = {
                        menuOffset = DpOffset.Zero
                        menuOpen = true
                    },
                    icon = { EllipsisVertical() },
                    modifier = Modifier.size(28.dp),
                )
                Spacer(Modifier.width(Spacing.xxs))
            }
            Spacer(Modifier.width(Spacing.xs))
            RowChevron()
        }

        if (hasMenu) {
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
                offset = menuOffset,
            ) {
                if (onRename != null) {
                    DropdownMenuItem(
                        text = { Text("Rename") },
                        onClick = { menuOpen = false; onRename() },
                        leadingIcon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
                    )
                }
                if (onChangeColor != null) {
                    DropdownMenuItem(
                        text = { Text("Change color") },
                        onClick = { menuOpen = false; onChangeColor() },
                        leadingIcon = { Icon(Icons.Outlined.Palette, contentDescription = null) },
                    )
                }
                if (onDownloadPdf != null) {
                    DropdownMenuItem(
                        text = { Text("Download PDF") },
                        onClick = { menuOpen = false; onDownloadPdf() },
                        leadingIcon = { Icon(Icons.Outlined.Download, contentDescription = null) },
                    )
                }
                if (onDelete != null) {
                    DropdownMenuItem(
                        text = { Text(deleteLabel, color = colors.error) },
                        onClick = { menuOpen = false; onDelete() },
                        leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
                    )
                }
            }
        }
    }
}

/** Acronyms/initialisms kept in upper case by [sentenceCase] (matched on the
 *  bare token). */
private val KEEP_UPPER = setOf(
    "AI", "PDF", "ID", "OK", "UI", "URL", "LLM", "GPU", "CPU", "RAM", "Q&A",
)

/**
 * Section header for a row group above a [ListGroup]. [text] is passed through
 * [sentenceCase]; acronyms in [KEEP_UPPER] stay upper. `.labelMedium` in
 * `.onSurfaceVariant` by default; [accent] switches to `.primary`.
 */
@Composable
fun SectionLabel(
    text: String,
    modifier: Modifier = Modifier,
    accent: Boolean = false,
) {
    val colors = MaterialTheme.colorScheme
    val type = MaterialTheme.typography

    // The label text is always passed through sentenceCase, so all-caps input renders in sentence
    // case here.
    Text(
        text = sentenceCase(text),
        modifier = modifier.padding(start = Spacing.xxs),
        color = if (accent) colors.primary else colors.onSurfaceVariant,
        style = type.labelMedium,
    )
}

/**
 * Rewrite a label to sentence case: capitalize only the first word; keep
 * acronyms/initialisms ([KEEP_UPPER]) and anything containing a digit exactly
 * as written; lowercase the rest. Renders ALL-CAPS input (e.g.
 * "ACADEMIC INTEGRITY") as "Academic integrity". Input that contains any
 * lowercase letter is passed through unchanged.
 */
fun sentenceCase(text: String): String {
    // Already conformant once it contains any lowercase letter — leave it
    // untouched. Only rewrite labels with no lowercase letters at all.
    if (text.none { it.isLowerCase() }) {
        var first = true
        return text.split(" ").joinToString(" ") { word ->
            // Strip surrounding punctuation for the keep-case check, but keep the
            // word's own (uppercase) case intact when we emit it.
            val core = word.trim { !it.isLetterOrDigit() && it != '&' }
            val keep = core.isNotEmpty() &&
                (core in KEEP_UPPER || core.any { it.isDigit() })
            val result = when {
                // Empty tokens come from doubled, leading or trailing spaces. They are emitted
                // unchanged, so joining with " " restores the original spacing.
                core.isEmpty() -> word
                keep -> word
                // A kept acronym as the first word also clears the flag below, so "AI TOOLS"
                // becomes "AI tools", not "AI Tools".
                first -> word.lowercase().replaceFirstChar { it.uppercase() }
                else -> word.lowercase()
            }
            // The flag clears only on a word with a letter, so a leading digit-only or punctuation
            // token does not use up the capital. For example, "2 PDF EXPORTS" becomes "2 PDF
            // exports", and "NEW PDF" becomes "New PDF".
            if (core.any { it.isLetter() }) first = false
            result
        }
    }
    // Text with any lowercase letter returns unchanged here, mixed-case acronyms included. Empty
    // text goes through the branch above and also comes back empty.
    return text
}

/**
 * Standard top-of-screen header: a back button when [onBack] is set, an optional workspace glyph, then the
 * heading with an optional eyebrow above and an optional subtitle below, a
 * hand-drawn ink dash under the heading, and action buttons on the right.
 *
 * Padding: Spacing.lg above, Spacing.xs below.
 *
 * @param eyebrow optional small label above the title, sentence-cased.
 *   `.labelLarge` in `primary`.
 * @param subtitle optional muted body text below the title. `.bodyMedium` in
 *   `onSurfaceVariant`.
 */
@Composable
fun ScreenHeader(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    eyebrow: String? = null,
    subtitle: String? = null,
    workspace: com.tordetia.app.ui.shell.Workspace? = null,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val colors = MaterialTheme.colorScheme
    val type = MaterialTheme.typography

    // Reveal the ink dash once, on first appearance.
    var shown by remember { mutableStateOf(false) }
    // The flag starts false and flips after first composition, so the reveal sees a false→true
    // change and runs once. It runs again only if the header leaves and re-enters composition.
    LaunchedEffect(Unit) { shown = true }
    val underlineReveal = rememberUnderlineReveal(shown)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = Spacing.lg, bottom = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            TooltipIconButton("Back", onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, Modifier.size(IconSizes.compact), tint = colors.onSurfaceVariant)
            }
            Spacer(Modifier.width(Spacing.xs))
        }
        if (workspace != null) {
            com.tordetia.app.ui.paper.WorkspaceGlyph(
                workspace = workspace,
                size = 52.dp,
            )
            Spacer(Modifier.width(Spacing.md))
        }
        // The text column takes the spare width, which pins the actions Row to the end edge.
        Column(modifier = Modifier.weight(1f)) {
            if (eyebrow != null) {
                Text(
                    text = sentenceCase(eyebrow),
                    color = colors.primary,
                    style = type.labelLarge,
                )
                Spacer(Modifier.height(Spacing.xxs))
            }
            Text(
                text = title,
                color = colors.onBackground,
                style = type.headlineLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.semantics { heading() },
            )
            Spacer(Modifier.height(4.dp))
            // The hand-drawn ink-underline dash tucked just under the heading.
            InkDash(underlineReveal)
            if (subtitle != null) {
                Spacer(Modifier.height(Spacing.xs))
                Text(
                    text = subtitle,
                    color = colors.onSurfaceVariant,
                    style = type.bodyMedium,
                )
            }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            actions()
        }
    }
}
