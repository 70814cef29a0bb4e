/*
 * Shows a dialog that asks for a page title and, when a pen is available, whether the page is
 * typed or handwritten. The title and mode live in remembered state, and one submit closure reads
 * both when it runs. The dialog's confirm action and the Create button share that closure, so the
 * same rule applies to both. Blank titles are ignored, and freeform is reported only when a pen is
 * available and Write is chosen.
 */
package com.tordetia.app.ui.pages

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import com.tordetia.app.ui.common.TordetiaDialog
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.common.rememberAutofocus
import com.tordetia.app.ui.theme.Spacing

/**
 * "New page". When a pen is available, lets the user pick how it writes — Type
 * (lined document) or Write (free canvas).
 */
@Composable
fun NewPageDialog(
    penAvailable: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (title: String, freeform: Boolean) -> Unit,
) {
    // Holds the raw text as typed; surrounding whitespace is trimmed only at submit, so the field
    // keeps showing what the user entered.
    var value by remember { mutableStateOf("") }
    // Defaults to Type.
    var write by remember { mutableStateOf(false) }
    // Attached to the title field below through focusRequester.
    val focus = rememberAutofocus()
    // Keyed on onConfirm and penAvailable so that a new callback or a change in pen availability
    // rebuilds the closure; value and write are state reads done at call time, so they need no
    // key.
    val submit = remember(onConfirm, penAvailable) {
        {
            // A blank or whitespace-only title does nothing and leaves the dialog open; "  Notes "
            // confirms as "Notes". If the pen becomes unavailable after Write was picked,
            // penAvailable && write gives false, so the page is created as Type.
            if (value.isNotBlank()) onConfirm(value.trim(), penAvailable && write)
        }
    }
    TordetiaDialog(
        onDismiss = onDismiss,
        title = "New page",
        onConfirm = submit,
        content = {
            OutlinedTextField(
                value = value,
                onValueChange = { value = it },
                modifier = Modifier.fillMaxWidth().focusRequester(focus),
                label = { Text("Page title") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                singleLine = true,
            )
            if (penAvailable) {
                Spacer(Modifier.height(Spacing.md))
                SectionLabel("WRITE WITH")
                Spacer(Modifier.height(6.dp))
                // itemShape(index, 2) places the buttons at positions 0 and 1 of a two-item row,
                // which gives the row its rounded outer ends.
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    SegmentedButton(
                        selected = !write,
                        onClick = { write = false },
                        shape = SegmentedButtonDefaults.itemShape(0, 2, MaterialTheme.shapes.small),
                        icon = { Icon(Icons.Outlined.Keyboard, contentDescription = null) },
                        label = { Text("Type") },
                    )
                    SegmentedButton(
                        selected = write,
                        onClick = { write = true },
                        shape = SegmentedButtonDefaults.itemShape(1, 2, MaterialTheme.shapes.small),
                        icon = { Icon(Icons.Outlined.Draw, contentDescription = null) },
                        label = { Text("Write") },
                    )
                }
                Spacer(Modifier.height(Spacing.xs))
                // The hint follows the current selection and recomposes whenever write flips.
                Text(
                    if (write) "A free canvas for handwriting and drawing. " +
                        "Lasso turns your writing into text."
                    else "A lined document you type into. You can switch the page to " +
                        "Write later.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        buttons = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            TextButton(onClick = submit) { Text("Create") }
        },
    )
}
