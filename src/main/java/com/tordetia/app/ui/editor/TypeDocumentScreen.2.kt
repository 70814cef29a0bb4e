package com.tordetia.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.util.WikiLinkParser

/** Draws a ruled line under each text line of [layout], reaching [extend] past both sides. */
fun Modifier.ruledLines(
    layout: () -> TextLayoutResult?,
    color: Color,
    extend: Dp,
): Modifier = drawBehind {
    // Before the first text layout the result is null, and nothing is drawn.
    val result = layout() ?: return@drawBehind
    val extendPx = extend.toPx()
    for (line in 0 until result.lineCount) {
        val y = result.getLineBottom(line)
        // Each line runs from -extendPx to width + extendPx. With extend at 8 dp, it overhangs 8
        // dp on each side.
        drawLine(color, Offset(-extendPx, y), Offset(size.width + extendPx, y), strokeWidth = 1f)
    }
}

@Composable
private fun PageWidthSwitch(
    wide: Boolean,
    onChange: (Boolean) -> Unit,
) {
    SingleChoiceSegmentedButtonRow {
        SegmentedButton(
            selected = !wide,
            onClick = { onChange(false) },
            shape = SegmentedButtonDefaults.itemShape(0, 2),
            icon = { SegmentedButtonDefaults.Icon(active = !wide) },
        ) { Text("Classic", style = MaterialTheme.typography.labelSmall) }
        SegmentedButton(
            selected = wide,
            onClick = { onChange(true) },
            shape = SegmentedButtonDefaults.itemShape(1, 2),
            icon = { SegmentedButtonDefaults.Icon(active = wide) },
        ) { Text("Wide", style = MaterialTheme.typography.labelSmall) }
    }
}

/** Ctrl+B/I/U/Space → [EditorViewModel.formatDocument]; Ctrl+Z undoes, Ctrl+Shift+Z and Ctrl+Y redo. */
private fun handleDocumentKey(
    event: KeyEvent,
    viewModel: EditorViewModel,
): Boolean {
    // Only key-down events with Ctrl held are handled. Ctrl+Alt combinations and all other keys
    // return false, so other handlers still receive them.
    if (event.type != KeyEventType.KeyDown || !event.isCtrlPressed || event.isAltPressed) return false
    return when (event.key) {
        Key.B -> { viewModel.formatDocument(DocFormat.Bold); true }
        Key.I -> { viewModel.formatDocument(DocFormat.Italic); true }
        Key.U -> { viewModel.formatDocument(DocFormat.Underline); true }
        Key.Spacebar -> { viewModel.formatDocument(DocFormat.Clear); true }
        Key.Y -> { viewModel.redo(); true }
        // Shift turns Ctrl+Z into redo, so Ctrl+Shift+Z and Ctrl+Y do the same thing.
        Key.Z -> { if (event.isShiftPressed) viewModel.redo() else viewModel.undo(); true }
        else -> false
    }
}

/** Colors and underlines the link ranges found by [WikiLinkParser]. */
private fun AnnotatedString.withLinkStyle(color: Color): AnnotatedString {
    val ranges = WikiLinkParser.ranges(text)
    // With no links, the receiver itself is returned and no new string is built.
    if (ranges.isEmpty()) return this
    return buildAnnotatedString {
        // Appending the receiver keeps its existing spans, and the link style is layered on top of
        // them.
        append(this@withLinkStyle)
        for (r in ranges) {
            addStyle(
                SpanStyle(color = color, textDecoration = TextDecoration.Underline),
                r.first,
                r.last + 1,
            )
        }
    }
}

/**
 * Whole-note assist for doc mode: offers every [FollowUpKind] except
 * flashcards for the entire document.
 */
@Composable
private fun DocAssistRow(
    busy: FollowUpKind?,
    onFollowUp: (FollowUpKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
    ) {
        Icon(
            Icons.Outlined.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        Text(
            "Whole note",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(end = Spacing.xxs),
        )
        // While any kind is busy, every chip is disabled. Only the busy kind shows a spinner.
        FollowUpKind.values().filter { it != FollowUpKind.FLASHCARDS }.forEach { kind ->
            FilterChip(
                selected = false,
                onClick = { onFollowUp(kind) },
                label = { Text(kind.label) },
                modifier = Modifier.noFocusSteal(),
                enabled = busy == null,
                leadingIcon = if (busy == kind) {
                    { CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp) }
                } else {
                    null
                },
            )
        }
    }
}
