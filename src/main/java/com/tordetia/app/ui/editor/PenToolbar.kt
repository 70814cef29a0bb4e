/*
 * Draws one row of ink controls: four tool buttons, one circular swatch per entry in
 * EditorViewModel.INK_COLORS and one width dot per entry in PEN_WIDTHS, with a thin divider
 * between the groups. It keeps no state of its own. It highlights whatever tool, colour and width
 * it is passed, and reports taps through the callbacks, so the caller must pass the new values
 * back in for the highlight to move. Every control is wrapped in Tooltip, shows the hand cursor
 * and sets contentDescription and selected semantics, so each one has a spoken name and state.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixNormal
import androidx.compose.material.icons.outlined.BorderColor
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.HighlightAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.tordetia.app.ui.common.Tooltip
import com.tordetia.app.ui.common.colorName
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.util.ColorHex

import kotlin.math.max

/** The pen / highlighter / eraser / lasso + colour + width controls. */
@Composable
fun PenToolControls(
    tool: EditorViewModel.InkTool,
    colorHex: String?,
    widthDp: Float,
    onToolChange: (EditorViewModel.InkTool) -> Unit,
    onColorChange: (String) -> Unit,
    onWidthChange: (Float) -> Unit,
    onLassoConvert: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // A tool button is highlighted only when its enum value equals the current tool.
        ToolButton("Pen", { penIcon() }, tool == EditorViewModel.InkTool.PEN) { onToolChange(EditorViewModel.InkTool.PEN) }
        ToolButton("Highlighter", { highlighterIcon() }, tool == EditorViewModel.InkTool.HIGHLIGHTER) {
            onToolChange(EditorViewModel.InkTool.HIGHLIGHTER)
        }
        ToolButton("Eraser", { eraserIcon() }, tool == EditorViewModel.InkTool.ERASER) { onToolChange(EditorViewModel.InkTool.ERASER) }
        // Lasso: switches to the lasso tool and immediately runs the ink-to-text conversion.
        ToolButton("Lasso: convert all ink to text", { lassoIcon() }, tool == EditorViewModel.InkTool.LASSO) {
            // The tool change is reported before the conversion callback runs. Because
            // onLassoConvert defaults to a no-op, callers that pass nothing only switch the tool.
            onToolChange(EditorViewModel.InkTool.LASSO)
            onLassoConvert()
        }
        // Ink colour swatches.
        Divider()
        // A hex that ColorHex.parse rejects is caught by runCatching and drawn in onSurface, so a
        // bad entry still shows a swatch instead of failing the whole row.
        EditorViewModel.INK_COLORS.forEach { hex ->
            val swatch = runCatching { Color(ColorHex.parse(hex)) }.getOrDefault(MaterialTheme.colorScheme.onSurface)
            // A null colour counts as the first palette entry, so with nothing chosen yet the
            // first swatch shows as selected.
            val selected = colorHex == hex || (colorHex == null && hex == EditorViewModel.INK_COLORS.first())
            val description = "Ink colour: ${colorName(hex)}"
            Tooltip(description) {
                // A selected swatch gets a 3dp onSurface ring, and any other swatch gets a 1dp
                // outlineVariant ring.
                Box(
                    Modifier
                        .size(26.dp)
                        .clip(CircleShape)
                        .background(swatch)
                        .border(if (selected) 3.dp else 1.dp, if (selected) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.outlineVariant, CircleShape)
                        .handCursor()
                        .clickable(role = Role.Button, onClick = { onColorChange(hex) }, onClickLabel = description)
                        .semantics { contentDescription = description; this.selected = selected },
                )
            }
        }
        Divider()
        // Width options.
        EditorViewModel.PEN_WIDTHS.forEachIndexed { i, w ->
            val selected = widthDp == w && tool != EditorViewModel.InkTool.ERASER
            // A width is selected only on exact float equality with widthDp and never while the
            // eraser is active. Indexes 0 to 2 are named thin, medium and thick, and any later
            // entry falls back to its truncated number, so 8.5 at index 3 reads "8 dp".
            val widthLabel = listOf("thin", "medium", "thick").getOrElse(i) { "${w.toInt()} dp" }
            val description = "Pen width: $widthLabel"
            Tooltip(description) {
                Box(
                    Modifier
                        .size(32.dp)
                        .clip(CircleShape)
                        .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                        .handCursor()
                        .clickable(role = Role.Button, onClick = { onWidthChange(w) }, onClickLabel = description)
                        .semantics { contentDescription = description; this.selected = selected },
                    contentAlignment = Alignment.Center,
                ) {
                    // The preview dot's diameter is the width in dp with a floor of 3, so 1.5
                    // draws a 3dp dot and 6 draws a 6dp dot.
                    Box(Modifier.size(max(w, 3f).dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurface))
                }
            }
        }
    }
}

// Tool glyphs; the button's label is the spoken name, so the icons carry none.
@Composable
private fun penIcon() = Icon(Icons.Outlined.Draw, contentDescription = null, modifier = Modifier.size(20.dp))

@Composable
private fun highlighterIcon() = Icon(Icons.Outlined.BorderColor, contentDescription = null, modifier = Modifier.size(20.dp))

@Composable
private fun eraserIcon() = Icon(Icons.Outlined.AutoFixNormal, contentDescription = null, modifier = Modifier.size(20.dp))

@Composable
private fun lassoIcon() = Icon(Icons.Outlined.HighlightAlt, contentDescription = null, modifier = Modifier.size(20.dp))

/**
 * Draws a 36dp circular tool button that is filled with secondaryContainer when selected. The same
 * label serves as the tooltip, the click label and the content description.
 */
@Composable
private fun ToolButton(label: String, icon: @Composable () -> Unit, selected: Boolean, onClick: () -> Unit) {
    Tooltip(label) {
        Box(
            Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent)
                .handCursor()
                .clickable(role = Role.Button, onClick = onClick, onClickLabel = label)
                .semantics { contentDescription = label; this.selected = selected },
            contentAlignment = Alignment.Center,
        ) { icon() }
    }
}

/**
 * Because the padding is applied before the width, the slot takes 9dp of the row, but the
 * background fills only the inner 1dp by 24dp line.
 */
@Composable
fun Divider() = Spacer(
    Modifier.padding(horizontal = 4.dp).width(1.dp).height(24.dp).background(MaterialTheme.colorScheme.outlineVariant),
)
