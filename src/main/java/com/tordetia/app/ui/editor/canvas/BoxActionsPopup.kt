/*
 * Draws the floating action bars for a selected box on the editor canvas: a full row of per-box
 * actions and, for minimized boxes, a smaller panel that expands the box or picks its collapsed
 * shape. Each bar takes an anchor in pixels and converts its fixed dp width and height to pixels.
 * It then sits centred above the anchor with an 8 dp gap, and its left and top are clamped to
 * zero. No box state is kept here: actions go out through callbacks, and the caller passes the new
 * flags back in on the next composition. The only local state is whether the border-colour
 * dropdown is open.
 */
package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.tordetia.app.data.MinimizedShape
import com.tordetia.app.ui.common.Tooltip
import com.tordetia.app.ui.common.colorName
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.ui.theme.paperShadow
import com.tordetia.app.util.ColorHex
import kotlin.math.roundToInt

/**
 * Nine colours, which the dropdown splits into rows of five, so the palette shows as one row of
 * five and one row of four.
 */
private val BOX_PALETTE = listOf("#000000", "#FF0000", "#FF6600", "#FFD700",
    "#008000", "#0000FF", "#4B0082", "#800080", "#CCCCCC")

/**
 * Both the pixel positioning and the Box width read this value, so changing it keeps the centring
 * in step with the drawn width.
 */
private const val POPUP_WIDTH_DP = 360f

/** Floating pill shown ABOVE a selected box with per-box actions. */
@Composable
fun BoxActionsPopup(
    anchor: Offset, minimized: Boolean, connectActive: Boolean, showDeleteLine: Boolean,
    borderColorHex: String?, eraserActive: Boolean, makePageEnabled: Boolean,
    onSetBorderColor: (String?) -> Unit, onToggleMinimize: () -> Unit, onToggleConnect: () -> Unit, onDeleteLine: () -> Unit,
    onToggleEraser: () -> Unit, onDuplicate: () -> Unit, onMakePage: () -> Unit, onDeleteBox: () -> Unit
) {
    // `anchor` is in px, so the popup size and gap are converted to px before positioning.
    val density = LocalDensity.current
    val popupW = with(density) { POPUP_WIDTH_DP.dp.toPx() }
    // The height is a fixed value rather than a measured one, and only the vertical position
    // depends on it.
    val popupH = with(density) { 40.dp.toPx() }
    val gap = with(density) { 8.dp.toPx() }
    var showPalette by remember { mutableStateOf(false) }
    // Example at density 2: popupW is 720 px, popupH 80 and gap 16. An anchor at (500, 300) gives
    // x = 140 and y = 204. An anchor at (100, 50) clamps both to 0, so the pill overlaps the box
    // instead of getting negative coordinates.
    val x = (anchor.x - popupW / 2f).coerceAtLeast(0f)
    val y = (anchor.y - popupH - gap).coerceAtLeast(0f)

    // The width is fixed at the same dp value used for centring, so pills that don't fit must
    // scroll inside the Row.
    Box(Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) }.width(POPUP_WIDTH_DP.dp)) {
        Surface(
            modifier = Modifier.paperShadow(12.dp, MaterialTheme.shapes.medium),
            shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface, shadowElevation = 0.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            // Horizontal scrolling lets the pills run past the fixed width instead of being
            // clipped or wrapping.
            Row(Modifier.padding(horizontal = 6.dp, vertical = 4.dp).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically) {
                Box {
                    Tooltip("Box border colour") {
                        // A null colour means the default border and shows as a faint neutral
                        // disc. Otherwise the disc is filled with the parsed colour.
                        val bg = borderColorHex?.let { Modifier.background(Color(ColorHex.parse(it)), CircleShape) }
                            ?: Modifier.background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.15f), CircleShape)
                        // The background is added last, after the clip, so the fill stays inside
                        // the circle under the outline.
                        Box(
                            Modifier.size(28.dp).clip(CircleShape).border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                                .handCursor().clickable(onClickLabel = "Box border colour", role = Role.Button) { showPalette = true }
                                .semantics { contentDescription = "Box border colour" }.then(bg))
                    }
                    // Placing the menu in the same Box as the swatch anchors it to the swatch.
                    // Dismissing it only clears the local flag and does not change the colour.
                    DropdownMenu(expanded = showPalette, onDismissRequest = { showPalette = false }) {
                        // Choosing this passes null, which the swatch above then renders as the
                        // neutral disc.
                        Box(Modifier.padding(4.dp).clip(RoundedCornerShape(6.dp))
                            .clickable { onSetBorderColor(null); showPalette = false }.padding(horizontal = 8.dp, vertical = 4.dp)) {
                            Text("Default border", style = MaterialTheme.typography.labelMedium)
                        }
                        // chunked(5) on nine entries gives one row of five and one row of four.
                        BOX_PALETTE.chunked(5).forEach { row ->
                            Row(Modifier.padding(4.dp)) {
                                row.forEach { hex ->
                                    val name = colorName(hex)
                                    Tooltip(name) {
                                        Box(Modifier.padding(2.dp).size(28.dp).clip(CircleShape).background(Color(ColorHex.parse(hex)), CircleShape)
                                            .border(1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                                            .handCursor().clickable(onClickLabel = name, role = Role.Button) { onSetBorderColor(hex); showPalette = false }
                                            .semantics { contentDescription = name })
                                    }
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.width(6.dp))
                // The same callback serves both directions, and only the label follows the
                // minimized flag.
                PopupPill(if (minimized) "Expand" else "Minimize", onToggleMinimize)
                PopupPill("Connect", onToggleConnect, active = connectActive)
                PopupPill("Eraser", onToggleEraser, active = eraserActive)
                PopupPill("Duplicate", onDuplicate)
                PopupPill("Make page", onMakePage, enabled = makePageEnabled)
                // This pill is left out of the row entirely, not disabled, when the caller says
                // there is no line to delete.
                if (showDeleteLine) PopupPill("Delete line", onDeleteLine)
                // Delete is the last pill and uses the danger colours.
                PopupPill("Delete", onDeleteBox, danger = true)
            }
        }
    }
}

@Composable
private fun PopupPill(label: String, onClick: () -> Unit, active: Boolean = false, danger: Boolean = false, enabled: Boolean = true) {
    // Branch order sets priority: disabled beats danger, and danger beats active. For example, a
    // disabled danger pill gets the faded surfaceVariant, not errorContainer.
    val bg = when { !enabled -> MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        danger -> MaterialTheme.colorScheme.errorContainer
        active -> MaterialTheme.colorScheme.primary
        else -> MaterialTheme.colorScheme.surfaceVariant }
    // The text colour follows the same priority as the background, so each colour pair stays
    // matched.
    val fg = when { !enabled -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
        danger -> MaterialTheme.colorScheme.onErrorContainer
        active -> MaterialTheme.colorScheme.onPrimary
        else -> MaterialTheme.colorScheme.onSurface }
    // When disabled, the clickable ignores taps but the pill still takes up its place in the row.
    // A pill takes no focus, so the focused box keeps its text selection (Make page reads it).
    Text(
        label, style = MaterialTheme.typography.labelMedium, color = fg,
        modifier = Modifier.padding(horizontal = 3.dp).clip(RoundedCornerShape(6.dp)).background(bg, RoundedCornerShape(6.dp))
            .focusProperties { canFocus = false }
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 9.dp, vertical = 5.dp))
}

/**
 * What a minimized box renders ABOVE itself while selected:
 * "Expand" (get the content back) + a tiny button per shape to change how it renders minimized.
 * Anchored above the box like [BoxActionsPopup], just a separate, smaller pill.
 */
@Composable
fun MinimizedPanel(anchor: Offset, current: MinimizedShape, onExpand: () -> Unit, onShape: (MinimizedShape) -> Unit) {
    // Same placement as the full pill, but 240 by 56 dp. The 240 appears again in the width below,
    // and the two must match for the centring to hold.
    val density = LocalDensity.current
    val popupW = with(density) { 240.dp.toPx() }
    val popupH = with(density) { 56.dp.toPx() }
    val gap = with(density) { 8.dp.toPx() }
    // Example at density 1: an anchor at (300, 100) gives x = 180 and y = 36. An anchor at (50,
    // 40) clamps both to 0.
    val x = (anchor.x - popupW / 2f).coerceAtLeast(0f)
    val y = (anchor.y - popupH - gap).coerceAtLeast(0f)
    Box(Modifier.offset { IntOffset(x.roundToInt(), y.roundToInt()) }.width(240.dp)) {
        Surface(modifier = Modifier.paperShadow(12.dp, MaterialTheme.shapes.medium), shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface, shadowElevation = 0.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
            Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                TextButton(onClick = onExpand) { Text("Expand") }
                // Gives one button per enum constant, in declaration order.
                MinimizedShape.values().forEach { shape ->
                    val sel = shape == current
                    // Any constant other than TRIANGLE or CIRCLE falls through to the square glyph
                    // and the name "Square".
                    val glyph = when (shape) { MinimizedShape.TRIANGLE -> "△"; MinimizedShape.CIRCLE -> "○"; else -> "□" }
                    val name = when (shape) { MinimizedShape.TRIANGLE -> "Triangle"; MinimizedShape.CIRCLE -> "Circle"; else -> "Square" }
                    Tooltip("$name when collapsed") {
                        // The selected semantics lets accessibility services announce the current
                        // shape. Tapping the current shape still calls onShape with it.
                        TextButton(onClick = { onShape(shape) }, modifier = Modifier.semantics { contentDescription = "$name when collapsed"; selected = sel }) {
                            // The current shape is shown in bold in the primary colour, and the
                            // others in onSurfaceVariant.
                            Text(glyph, style = MaterialTheme.typography.titleMedium,
                                color = if (sel) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                                fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal)
                        }
                    }
                }
            }
        }
    }
}
