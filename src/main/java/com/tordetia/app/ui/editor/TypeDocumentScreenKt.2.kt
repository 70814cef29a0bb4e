package com.tordetia.app.ui.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.IntSize
import com.tordetia.app.data.settings.SettingsRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readFieldCoords(
    fc: MutableState<LayoutCoordinates?>,
): LayoutCoordinates? = fc.value

private fun writeFieldCoords(
    fc: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates?,
) {
    fc.value = value
}

private fun readSheetCoords(
    sc: MutableState<LayoutCoordinates?>,
): LayoutCoordinates? = sc.value

private fun writeSheetCoords(
    sc: MutableState<LayoutCoordinates?>,
    value: LayoutCoordinates?,
) {
    sc.value = value
}

private fun readViewportHeight(
    vh: State<Int>,
): Int = vh.value

private fun writeViewportHeight(
    vh: MutableState<Int>,
    value: Int,
) {
    vh.value = value
}

private fun readDocWidthRaw(
    raw: State<String>,
): String = raw.value

private fun updateFieldCoords(
    fc: MutableState<LayoutCoordinates?>,
    coords: LayoutCoordinates,
) {
    writeFieldCoords(fc, coords)
}

private fun updateLayout(
    layout: MutableState<TextLayoutResult?>,
    result: TextLayoutResult,
) {
    writeLayout(layout, result)
}

private fun updateSheetCoords(
    sc: MutableState<LayoutCoordinates?>,
    coords: LayoutCoordinates,
) {
    writeSheetCoords(sc, coords)
}

private fun updateViewportHeight(
    vh: MutableState<Int>,
    size: IntSize,
) {
    writeViewportHeight(vh, size.height)
}

// Requesting focus can fail while the field is not attached; such failures are ignored.
private fun refocus(docFocus: FocusRequester) {
    runCatching { docFocus.requestFocus() }
}

// A tap on the sheet below or beside the text field moves the caret to the nearest text position.
private fun handleDocumentTap(
    fieldCoords: MutableState<LayoutCoordinates?>,
    sheetCoords: MutableState<LayoutCoordinates?>,
    layout: MutableState<TextLayoutResult?>,
    viewModel: EditorViewModel,
    docFocus: FocusRequester,
    pos: Offset,
) {
    val fc = readFieldCoords(fieldCoords) ?: return
    val sc = readSheetCoords(sheetCoords) ?: return
    // Positions can be converted between the two coordinates only while both are attached, so a
    // tap during detach is dropped.
    if (!fc.isAttached || !sc.isAttached) return
    val inField = fc.localPositionOf(sc, pos)
    // Taps above the field's top edge are ignored.
    if (inField.y < 0f) return
    val inTextBox =
        inField.x >= 0f &&
            inField.x <= fc.size.width &&
            inField.y <= fc.size.height
    // Taps inside the field's own box are left for the text field to handle.
    if (inTextBox) return
    readLayout(layout)?.let { tl ->
        val cx = inField.x.coerceIn(0f, (tl.size.width - 1).coerceAtLeast(0).toFloat())
        val cy = inField.y.coerceIn(0f, (tl.size.height - 1).coerceAtLeast(0).toFloat())
        viewModel.placeDocumentCaret(tl.getOffsetForPosition(Offset(cx, cy)))
    }
    // Focus returns even when there is no text layout yet, leaving the caret unchanged.
    refocus(docFocus)
}

private fun launchWidthChange(
    widthScope: CoroutineScope,
    settingsRepo: SettingsRepository,
    docFocus: FocusRequester,
    toWide: Boolean,
) {
    // The write runs in the background and its failure is swallowed. The refocus below does not
    // wait for it.
    widthScope.launch {
        runCatching { settingsRepo.setDocWideWidth(toWide) }
    }
    refocus(docFocus)
}

private fun applyFormat(
    viewModel: EditorViewModel,
    docFocus: FocusRequester,
    format: DocFormat,
) {
    viewModel.formatDocument(format)
    refocus(docFocus)
}
