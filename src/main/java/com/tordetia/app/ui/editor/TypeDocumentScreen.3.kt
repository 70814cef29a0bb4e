package com.tordetia.app.ui.editor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.Spacing

private val SHEET_PAD_H = 16.dp
private val SHEET_PAD_V = 4.dp

// Sheet content: the title field above the document field.
@Composable
private fun SheetContent(
    viewModel: EditorViewModel,
    docFocus: FocusRequester,
    sheetMin: Dp,
    layoutState: MutableState<TextLayoutResult?>,
    fieldCoordsState: MutableState<LayoutCoordinates?>,
) {
    Column(
        modifier = Modifier.padding(horizontal = SHEET_PAD_H, vertical = SHEET_PAD_V),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The callback is remembered per viewModel, so TitleField gets the same instance on each
        // recomposition and a new one only when viewModel changes.
        TitleField(viewModel.title, remember(viewModel) { viewModel::onTitleChange })

        Spacer(Modifier.height(Spacing.md))

        // Document text annotated from its spans, links drawn in the primary color.
        val linkColor = MaterialTheme.colorScheme.primary
        val spans = viewModel.documentSpans
        // Rebuilds the annotated text only when the spans or the primary color change, so other
        // recompositions reuse the same instance.
        val annotated = remember(spans, linkColor) {
            documentAnnotated(spans, linkColor)
        }
        // Every callback passed here is remembered, so recomposing the sheet does not hand
        // DocumentField new lambdas. Example minimum: sheetMin 600.dp gives 420.dp, and 450.dp
        // gives 270.dp, raised to 320.dp.
        DocumentField(
            value = documentValue(annotated, viewModel),
            onValueChange = remember(viewModel) { viewModel::onDocumentValueChange },
            docFocus = docFocus,
            // Sheet height less 180.dp, but never below 320.dp.
            minHeight = (sheetMin - 180.dp).coerceAtLeast(320.dp),
            layout = layoutState.value,
            onLayoutChanged = remember { { result: TextLayoutResult -> layoutState.value = result } },
            onFieldPositioned = remember { { coords: LayoutCoordinates -> fieldCoordsState.value = coords } },
            imeAction = remember(viewModel) { viewModel::onDocumentDone },
            onEditorAction = remember(viewModel) { viewModel::onDocumentKey },
            onLinkSuggestion = remember(viewModel) { viewModel::onLinkTapped },
        )
    }
}

// Applies the chosen link suggestion, then returns focus to the document.
private fun EditorViewModel.linkSelector(docFocus: FocusRequester): (String) -> Unit = { value ->
    applyLinkSuggestion(value)
    refocus(docFocus)
}
