/*
 * Provides shared dialog pieces and a colour-naming helper. TordetiaDialog wraps a Compose Dialog
 * in a width-bounded Surface with a title, caller content and an optional right-aligned button
 * row. It also watches key events so Enter can confirm. NameDialog and ConfirmDeleteDialog are
 * built on it, and NameDialog uses rememberAutofocus so its field takes focus when it opens.
 * colorName is a plain function that converts a hex colour to hue, saturation and brightness and
 * maps them to an English colour word.
 */
package com.tordetia.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.util.ColorHex

/**
 * The app's dialog: a title, [content] and a row of [buttons]. Enter runs [onConfirm] when given;
 * a dialog that isn't [dismissible] ignores Escape and clicks outside.
 */
@Composable
fun TordetiaDialog(
    onDismiss: () -> Unit,
    title: String,
    onConfirm: (() -> Unit)? = null,
    dismissible: Boolean = true,
    buttons: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With dismissible false, both back press and outside clicks are ignored. onDismiss then runs
    // only when a button or the caller invokes it.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible),
    ) {
        Surface(
            modifier = Modifier.widthIn(min = 320.dp, max = 520.dp).onPreviewKeyEvent {
                // Only KeyDown is checked, so one Enter press confirms once rather than again on
                // release. Without onConfirm, Enter is left to the content.
                if (onConfirm != null && it.type == KeyEventType.KeyDown && it.key == Key.Enter) {
                    onConfirm(); true
                } else false
            },
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(Modifier.padding(Spacing.lg)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(Spacing.md))
                content()
                // Without buttons there is no row and no spacer above it, so the dialog ends right
                // after the content.
                if (buttons != null) {
                    Spacer(Modifier.height(Spacing.lg))
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(Spacing.xs, androidx.compose.ui.Alignment.End),
                        content = buttons,
                    )
                }
            }
        }
    }
}

/** One text field for a name; blank names are not confirmed, others are trimmed. */
@Composable
fun NameDialog(
    title: String,
    label: String,
    initial: String = "",
    confirmLabel: String = "Save",
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
) {
    // remember has no key, so initial is read only on first composition. Later changes to initial
    // do not reset a dialog that is already open.
    var value by remember { mutableStateOf(initial) }
    val focus = rememberAutofocus()
    // The same submit runs for Enter in the dialog, the keyboard Done action and the confirm
    // button, so the blank check applies to all three. "  Notes " confirms "Notes", while "   "
    // does nothing.
    val submit = { if (value.isNotBlank()) onConfirm(value.trim()) }
    TordetiaDialog(
        onDismiss = onDismiss,
        title = title,
        onConfirm = submit,
        buttons = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            TextButton(onClick = submit, enabled = value.isNotBlank()) { Text(confirmLabel) }
        },
    ) {
        OutlinedTextField(
            value = value,
            onValueChange = { value = it },
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
        )
    }
}

/** Asks before [title] is removed for good. */
@Composable
fun ConfirmDeleteDialog(
    title: String,
    message: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // No onConfirm is passed here, so Enter does not delete; only the Delete button does.
    TordetiaDialog(
        onDismiss = onDismiss,
        title = "Delete $title?",
        buttons = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
            TextButton(onClick = onConfirm) { Text("Delete", color = MaterialTheme.colorScheme.error) }
        },
    ) {
        Text(message, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A focus requester that takes focus once, when the caller first composes. */
@Composable
fun rememberAutofocus(): FocusRequester {
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once each time the caller enters composition. runCatching swallows
    // the exception requestFocus throws if the requester is not yet attached to a focusable node.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    return focus
}

/** The three-dot "more" glyph of row menus. */
@Composable
fun EllipsisVertical() {
    // The description is null, so any label for screen readers must come from the enclosing
    // button.
    Icon(Icons.Filled.MoreVert, contentDescription = null)
}

/** A readable name for a palette colour given as #RRGGBB or #AARRGGBB, from its hue and lightness. */
fun colorName(hex: String): String {
    // Input that ColorHex.parse rejects is returned unchanged as its own name.
    val argb = runCatching { ColorHex.parse(hex) }.getOrNull() ?: return hex
    val hsv = FloatArray(3)
    // The shifts pick out the red, green and blue bytes; the alpha byte of #AARRGGBB is ignored.
    // RGBtoHSB fills hsv with hue, saturation and brightness, each from 0 to 1.
    java.awt.Color.RGBtoHSB((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF, hsv)
    val (hue, sat, bright) = Triple(hsv[0] * 360f, hsv[1], hsv[2])
    // The checks run in order: darkness first, then low saturation, then hue bands. #FF8000 gives
    // a hue of about 30°, saturation 1 and brightness 1, which makes it "Orange"; #804000 has the
    // same hue but brightness 0.5, which makes it "Brown".
    return when {
        bright < 0.25f -> "Black"
        // Brightness below 0.25 has already returned "Black", so this branch's "Black" covers only
        // 0.25 up to 0.35.
        sat < 0.15f -> if (bright > 0.9f) "White" else if (bright < 0.35f) "Black" else "Grey"
        // Red spans the wrap-around point, so hues below 15° and from 345° up both count.
        hue < 15f || hue >= 345f -> if (bright < 0.6f) "Dark red" else "Red"
        hue < 45f -> if (bright < 0.65f) "Brown" else "Orange"
        hue < 70f -> if (bright < 0.8f) "Gold" else "Yellow"
        hue < 160f -> "Green"
        hue < 200f -> "Teal"
        hue < 255f -> if (bright < 0.45f) "Navy" else "Blue"
        hue < 290f -> "Indigo"
        hue < 320f -> "Purple"
        else -> "Pink"
    }
}
