package com.tordetia.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The editable document text. Shows a placeholder while the text is empty.
 */
@Composable
private fun DocumentField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    focusRequester: FocusRequester,
    minHeight: Dp,
    layout: TextLayoutResult?,
    onLayout: (TextLayoutResult) -> Unit,
    modifier: Modifier = Modifier,
    onPositioned: (LayoutCoordinates) -> Unit,
    onFocused: () -> Unit,
    onKey: (KeyEvent) -> Boolean,
    onOpenLink: (String) -> Unit,
) {
    // ruledLines assumes this line height as its pitch.
    val textStyle = MaterialTheme.typography.bodyLarge.copy(lineHeight = 32.sp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = textStyle,
        onTextLayout = onLayout,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight)
            .focusRequester(focusRequester)
            .onGloballyPositioned(onPositioned)
            .onFocusChanged { if (it.isFocused) onFocused() }
            .onPreviewKeyEvent(onKey),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn first, so the field content stacked after it sits on
                // top.
                if (value.text.isEmpty()) {
                    Text(
                        "Start typing — Enter starts a new paragraph.",
                        style = textStyle.copy(color = MaterialTheme.colorScheme.outline),
                    )
                }
                // The field shows no text or cursor unless inner() is called.
                inner()
            }
        },
    )
}

/**
 * Draws a rule just under each laid-out text line, then keeps ruling at a fixed pitch
 * down to the bottom of the area. Rules reach [extend] past both sides.
 */
private fun Modifier.ruledLines(layout: () -> TextLayoutResult?, extend: Dp, color: Color): Modifier =
    drawBehind {
        // Nothing is ruled until a text layout exists.
        val l = layout() ?: return@drawBehind
        val ext = extend.toPx()
        val drop = 2.dp.toPx()
        val stroke = 1.dp.toPx()
        var last = Float.NaN
        for (i in 0 until l.lineCount) {
            // The rule sits 2 dp below the baseline so it clears the glyphs. At density 2, a
            // baseline at 40 px puts the rule at 44 px.
            val y = l.getLineBaseline(i) + drop
            drawLine(color, Offset(-ext, y), Offset(size.width + ext, y), strokeWidth = stroke)
            last = y
        }
        // The pitch matches the 32.sp line height in DocumentField, so the rules drawn below the
        // text keep the same spacing as the text lines.
        val pitch = 32.sp.toPx()
        // NaN means the layout has no lines, so ruling starts one pitch down. Otherwise it
        // continues one pitch below the last text rule.
        var y = if (last.isNaN()) pitch else last + pitch
        // Using <= means a rule that lands exactly on the bottom edge is still drawn.
        while (y <= size.height) {
            drawLine(color, Offset(-ext, y), Offset(size.width + ext, y), strokeWidth = stroke)
            y += pitch
        }
    }

/**
 * Toggles a page's width. [wide] selects the second segment.
 */
@Composable
private fun PageWidthSwitch(
    wide: Boolean,
    onChange: (Boolean) -> Unit,
) {
    SingleChoiceSegmentedButtonRow {
        // An empty icon stops the default selection checkmark from being drawn. itemShape takes
        // the index and the count of 2.
        SegmentedButton(
            selected = !wide,
            onClick = { onChange(false) },
            shape = SegmentedButtonDefaults.itemShape(0, 2, MaterialTheme.shapes.small),
            modifier = Modifier.noFocusSteal(),
            icon = {},
        ) {
            Text("Your margins")
        }
        SegmentedButton(
            selected = wide,
            onClick = { onChange(true) },
            shape = SegmentedButtonDefaults.itemShape(1, 2, MaterialTheme.shapes.small),
            modifier = Modifier.noFocusSteal(),
            icon = {},
        ) {
            Text("Print to A4")
        }
    }
}

/** The assist buttons for the document page. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DocAssistRow(
    busy: FollowUpKind?,
    onFollowUp: (FollowUpKind) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        DOCUMENT_ASSISTS.forEach { kind ->
            OutlinedButton(
                onClick = { onFollowUp(kind) },
                enabled = busy == null,
                shape = RoundedCornerShape(4.dp),
            ) { Text(if (busy == kind) "Working…" else kind.label) }
        }
    }
}
