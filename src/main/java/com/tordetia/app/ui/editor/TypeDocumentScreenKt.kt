package com.tordetia.app.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.toAnnotatedString

/** How far the ruled lines extend, passed to [ruledLines]. */
private val SHEET_PAD_H = 0.dp

/** The document's spans as an annotated string, with links styled in [linkColor]. */
fun documentAnnotated(spans: List<TextSpan>, linkColor: Color): AnnotatedString =
    withLinkStyle(spans.toAnnotatedString(), linkColor)

/**
 * Builds the field value for the document text: keeps the focused box's selection and composition
 * (clamped to the text) when the document box has focus, otherwise puts the cursor at the end.
 */
private fun documentValue(annotated: AnnotatedString, vm: EditorViewModel): TextFieldValue {
    val len = annotated.length
    val docId = vm.documentBoxId
    // A null document id never counts as focused, even when no box is focused either.
    val focusedHere = docId != null && vm.focusedBoxId == docId
    val tv = vm.focusedBoxSelection
    val selection =
        if (focusedHere) {
            // The stored selection may come from a longer text, so both ends are clamped; with 10
            // characters, (12, 15) becomes (10, 10).
            TextRange(
                tv.selection.start.coerceIn(0, len),
                tv.selection.end.coerceIn(0, len),
            )
        } else {
            TextRange(len)
        }
    // A composition running past the end is dropped rather than clamped, and it is always dropped
    // when another box has focus.
    val composition = if (focusedHere) tv.composition?.takeIf { it.max <= len } else null
    return TextFieldValue(annotated, selection, composition)
}

/** The document's text field: fills the width, is at least [minHeight] tall and draws ruled lines. */
@Composable
fun DocumentField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    focusRequester: FocusRequester,
    minHeight: Dp,
    layout: TextLayoutResult?,
    onLayout: (TextLayoutResult) -> Unit,
    modifier: Modifier = Modifier,
    onPositioned: (LayoutCoordinates) -> Unit = {},
    onFocused: () -> Unit = {},
    onKey: (KeyEvent) -> Boolean = { false },
    onOpenLink: (String) -> Unit = {},
) {
    // pointerInput(Unit) never restarts, so the loop reads the latest layout and link callback
    // through these holders.
    val currentLayout = rememberUpdatedState(layout)
    val currentOpenLink = rememberUpdatedState(onOpenLink)
    val ruleColor = documentRuleColor()
    val textStyle = documentTextStyle()
    val cursorBrush = SolidColor(MaterialTheme.colorScheme.primary)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .onGloballyPositioned(onPositioned)
                .focusRequester(focusRequester)
                .onFocusChanged(remember(onFocused) { { onFocused() } })
                .onPreviewKeyEvent(onKey)
                .pointerInput(Unit) {
                    // Opens a link when a pointer is released over linked text.
                    awaitPointerEventScope {
                        while (true) {
                            // The Initial pass sees the event before the text field does and
                            // consumes nothing, so the field still moves the cursor on the same
                            // tap. Only the first change is checked.
                            val change = awaitPointerEvent(PointerEventPass.Initial).changes.firstOrNull() ?: continue
                            // Links open on release, never on press or move.
                            if (!change.changedToUp()) continue
                            // There is no layout until the first text layout has been reported.
                            val result = currentLayout.value ?: continue
                            val offset = result.getOffsetForPosition(change.position)
                            // The range covers only the character at the tapped offset; a tap at
                            // offset 5 checks character 5.
                            val link =
                                result.layoutInput.text
                                    .getLinkAnnotations(offset, offset + 1)
                                    .firstOrNull()
                                    ?.item as? LinkAnnotation.Url ?: continue
                            currentOpenLink.value(link.url)
                        }
                    }
                }
                .ruledLines(
                    layout =
                        remember(currentLayout) {
                            { currentLayout.value }
                        },
                    color = ruleColor,
                    extend = SHEET_PAD_H,
                ),
        textStyle = textStyle,
        onTextLayout = onLayout,
        cursorBrush = cursorBrush,
        decorationBox = { inner -> inner() },
    )
}

/**
 * The document's text style: the body-large font family at 17sp with a fixed 32sp line height,
 * centered in its line box and untrimmed.
 */
@Composable
fun documentTextStyle(): TextStyle =
    TextStyle(
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 17.sp,
        fontFamily = MaterialTheme.typography.bodyLarge.fontFamily,
        lineHeight = 32.sp,
        lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None),
    )

/** Colour of the ruled lines: the outline variant at 80% alpha. */
@Composable
fun documentRuleColor(): Color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.8f)
