/*
 * Renders a single-line, borderless title input whose text and edits are owned by the caller,
 * styled from the current Material theme.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp

@Composable
fun TitleField(
    title: String,
    onTitleChange: (String) -> Unit,
) {
    // The field and its placeholder share this style, so both render at the same size and weight
    // and differ only in color.
    val titleStyle = MaterialTheme.typography.headlineMedium.copy(color = MaterialTheme.colorScheme.onSurface)
    // The field holds no text of its own: it shows title and passes each edit to onTitleChange, so
    // typing has no visible effect unless the caller feeds the new value back.
    BasicTextField(
        value = title,
        onValueChange = onTitleChange,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        textStyle = titleStyle,
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        decorationBox = { inner ->
            // Placeholder shown while the title is empty
            if (title.isEmpty()) {
                Text("Title", style = titleStyle, color = MaterialTheme.colorScheme.outline)
            }
            inner()
        }
    )
}
