/*
 * Builds the workspace switcher as a popup composable. WorkspaceLauncher owns the popup, its
 * entrance animation and the key handling, and hands each workspace to LauncherTile and each
 * destination to LauncherLink. Picks and link presses leave only through the callbacks, and
 * nothing here closes the popup after onPick, onHome, onSearch or onSettings, so that is up to the
 * caller. Each tile and link keeps its own interaction source, so hover and keyboard-focus styling
 * stays local to it. Dismissal comes either from the popup's own dismiss request or from the
 * surface's preview key handler, and both go to onDismiss.
 */
package com.tordetia.app.ui.shell

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.tordetia.app.ui.common.Motion
import com.tordetia.app.ui.common.collectIsKeyboardFocusedAsState
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.ui.common.motionDuration
import com.tordetia.app.ui.paper.WorkspaceGlyph
import com.tordetia.app.ui.paper.inkUnderline
import com.tordetia.app.ui.paper.rememberUnderlineReveal
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.TordetiaEase
import com.tordetia.app.ui.theme.paperShadow

/**
 * The workspace switcher: a focusable [Popup] positioned by [BelowAnchorEnd]
 * that lists every workspace as a tile, three per row, followed by links to
 * Home, Search and Settings. On open it focuses the first tile and fades in
 * while rising into place, timed by [motionDuration].
 */
@Composable
fun WorkspaceLauncher(
    current: Workspace?,
    onPick: (Workspace) -> Unit,
    onHome: () -> Unit,
    onSearch: () -> Unit,
    onSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The position provider works in pixels, so the dp offsets are converted with the current
    // density.
    val density = LocalDensity.current
    // Keyed on density so the offsets are recomputed if density changes; for example, 8dp at
    // density 2.0 becomes 16px and 12dp becomes 24px.
    val provider = remember(density) {
        BelowAnchorEnd(with(density) { 8.dp.roundToPx() }, with(density) { 12.dp.roundToPx() })
    }
    // The popup is focusable so it receives key events, which both the preview key handler and
    // keyboard focus on the first tile depend on.
    Popup(
        popupPositionProvider = provider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true),
    ) {
        // Created inside the popup content, so a fresh requester exists for each time the launcher
        // is opened.
        val openFocus = remember { FocusRequester() }
        var shown by remember { mutableStateOf(false) }
        // The Unit key makes this run once each time the popup content enters composition, not on
        // every recomposition.
        LaunchedEffect(Unit) {
            // The requester may not be attached yet.
            runCatching { openFocus.requestFocus() }
            // The flag is set after the focus attempt whether or not that attempt threw, so the
            // fade-in starts even when focus could not be placed.
            shown = true
        }

        val enterMs = motionDuration(Motion.MENU)
        // Because shown starts false, the first frame draws with entered at 0, and the value then
        // animates to 1 over enterMs milliseconds.
        val entered by animateFloatAsState(
            targetValue = if (shown) 1f else 0f,
            animationSpec = tween(enterMs, easing = TordetiaEase),
            label = "launcher",
        )
        Surface(
            modifier = Modifier
                .graphicsLayer {
                    // Animated values are read inside the layer block, so each frame only redraws.
                    // At entered 0 the surface sits 6dp higher, at 0.5 it sits 3dp higher, and at
                    // 1 it is in place.
                    alpha = entered
                    // Rises 6dp into place as it fades in.
                    translationY = (1f - entered) * -6.dp.toPx()
                }
                .paperShadow(16.dp, MaterialTheme.shapes.large)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, MaterialTheme.shapes.large)
                .widthIn(max = 620.dp)
                .onPreviewKeyEvent { event ->
                    // Only key-down counts, so one press dismisses once: Escape, or Ctrl+K that
                    // opened it.
                    if (event.type == KeyEventType.KeyDown &&
                        (event.key == Key.Escape || (event.isCtrlPressed && event.key == Key.K))
                    ) {
                        // Returning true consumes the key, so the focused tile or link never sees
                        // the Escape or Ctrl+K that closed the launcher.
                        onDismiss()
                        true
                    } else {
                        // Every other key, such as Tab, Enter or arrow keys, is passed on so it
                        // reaches the tiles and links.
                        false
                    }
                },
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surfaceContainer,
        ) {
            Column(Modifier.padding(Spacing.md)) {
                Text(
                    "Switch workspace",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier = Modifier.padding(start = Spacing.xxs, bottom = Spacing.sm),
                )
                // Three tiles per row; the very first tile receives focus on open.
                Workspace.entries.chunked(3).forEachIndexed { row, rowItems ->
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each tile takes weight 1, so tiles share a row equally. A last row with
                        // fewer than three tiles spreads them across the full width, so those
                        // tiles come out wider.
                        rowItems.forEachIndexed { col, ws ->
                            LauncherTile(
                                workspace = ws,
                                current = ws == current,
                                onClick = { onPick(ws) },
                                modifier = Modifier
                                    .weight(1f)
                                    .then(if (row == 0 && col == 0) Modifier.focusRequester(openFocus) else Modifier),
                            )
                        }
                    }
                    // The gap is added only after the first row; any later rows sit directly on
                    // the row before.
                    if (row == 0) Spacer(Modifier.height(Spacing.xs))
                }
                Spacer(Modifier.height(Spacing.sm))
                // The divider separates the workspace tiles from the destination links, with a
                // small spacer on each side.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(Modifier.height(Spacing.xs))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(Spacing.xxs),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Home passes no shortcut, so its link shows no hint text.
                    LauncherLink(Icons.Outlined.Home, "Home", shortcut = null, onClick = onHome)
                    // The shortcut strings are only displayed; nothing in this launcher binds
                    // Ctrl+F or Ctrl+, to an action.
                    LauncherLink(Icons.Outlined.Search, "Search", shortcut = "Ctrl+F", onClick = onSearch)
                    LauncherLink(Icons.Outlined.Settings, "Settings", shortcut = "Ctrl+,", onClick = onSettings)
                }
            }
        }
    }
}

/**
 * One workspace tile: glyph, label and a two-line description. Hover and
 * keyboard focus tint it and reveal the label's underline; keyboard focus also
 * draws a border. [current] is highlighted and marked "You are here".
 */
@Composable
private fun LauncherTile(
    workspace: Workspace,
    current: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The same source is given to clickable below, so hovered and focused reflect this tile's own
    // clickable area.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsKeyboardFocusedAsState()
    val lit = hovered || focused
    // The current tile keeps the stronger 0.70 tint even when hovered or focused, because current
    // is checked before lit.
    val background = when {
        current -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.70f)
        lit -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.40f)
        else -> Color.Transparent
    }
    // The order of modifiers matters here. Clip comes before background, so the tint follows the
    // rounded shape, and padding comes last, so the whole tile, padding included, responds to
    // clicks. The indication is null, so the tint and border are the only visual feedback.
    // Selected semantics tell accessibility services which tile is current.
    Column(
        modifier = modifier
            .heightIn(min = 104.dp)
            .clip(MaterialTheme.shapes.medium)
            .background(background)
            .then(
                if (focused) {
                    // The border marks keyboard focus only; mouse hover gets the tint but no
                    // border.
                    Modifier.border(2.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.medium)
                } else {
                    Modifier
                },
            )
            .handCursor()
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .semantics { selected = current }
            .padding(Spacing.sm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            WorkspaceGlyph(workspace, size = 44.dp)
            // The weighted spacer pushes the "You are here" label to the end of the row, opposite
            // the glyph.
            Spacer(Modifier.weight(1f))
            if (current) {
                Text(
                    "You are here",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer,
                )
            }
        }
        Spacer(Modifier.height(Spacing.xs))
        // The underline is revealed for the current tile and for any hovered or keyboard-focused
        // tile, so the current tile always shows it.
        Text(
            workspace.label,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = if (current) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.inkUnderline(
                MaterialTheme.colorScheme.primary,
                rememberUnderlineReveal(current || lit),
                2.dp,
                1.dp,
            ),
        )
        Spacer(Modifier.height(2.dp))
        // Descriptions are capped at two lines with an ellipsis, so long text cannot stretch a
        // tile beyond what its 104dp minimum and its neighbours need.
        Text(
            workspace.description,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A destination link below the tiles, with an optional keyboard shortcut hint.
 */
@Composable
private fun LauncherLink(
    icon: ImageVector,
    label: String,
    shortcut: String?,
    onClick: () -> Unit,
) {
    // The link uses the same pattern as the tile: its own source, shared with its clickable,
    // drives both hover and focus styling.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val focused by source.collectIsKeyboardFocusedAsState()
    // The hover or focus tint is 5% onSurface, lighter than the tile tints, and keyboard focus
    // adds a 2dp primary border.
    Row(
        modifier = Modifier
            .heightIn(min = 36.dp)
            .clip(MaterialTheme.shapes.small)
            .background(if (hovered || focused) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.05f) else Color.Transparent)
            .then(if (focused) Modifier.border(2.dp, MaterialTheme.colorScheme.primary, MaterialTheme.shapes.small) else Modifier)
            .handCursor()
            .clickable(interactionSource = source, indication = null, role = Role.Button, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the label text beside it already names the
        // destination.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(6.dp))
        Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurface)
        // When shortcut is null, both the extra spacer and the hint are skipped, so the link ends
        // right after its label.
        if (shortcut != null) {
            Spacer(Modifier.width(6.dp))
            Text(
                shortcut,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
