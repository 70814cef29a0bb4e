package com.tordetia.app.ui.editor.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.FormatRequest
import com.tordetia.app.data.TextSpan
import com.tordetia.app.data.applyTo
import com.tordetia.app.data.toTextSpans

import kotlinx.coroutines.flow.FlowCollector

// Applies format requests aimed at this box to its text, then reports the new spans and value.
private class TextBoxSpanCollector(
    private val box: CanvasBox,
    private val onBoxSpansChange: (String, List<TextSpan>) -> Unit,
    private val defaultColor: Color,
    private val onSelectionChange: (String, TextFieldValue) -> Unit,
    private val textFieldValueState: MutableState<TextFieldValue>,
) : FlowCollector<com.tordetia.app.data.FormatRequest> {
    override suspend fun emit(req: com.tordetia.app.data.FormatRequest) {
        // Requests for other boxes are skipped.
        if (req.boxId == box.id) {
            val selected = textFieldValueState.value.selection
            val newAnnotated = req.action.applyTo(textFieldValueState.value.annotatedString, selected)
            // Rebuilding the value keeps the old selection, so the formatted range stays selected;
            // the composition is not carried over.
            textFieldValueState.value = TextFieldValue(newAnnotated, textFieldValueState.value.selection)
            onBoxSpansChange(box.id, newAnnotated.toTextSpans(defaultColor))
            // This runs after the state write, so the callback receives the formatted text.
            onSelectionChange(box.id, textFieldValueState.value)
        }
    }
}
