/*
 * Renders a floating chat panel from caller-owned state: the parent supplies the message list and
 * the busy flag and receives every action through callbacks. The only state kept here is the text
 * draft and the list scroll position. A question flows from the text field into the draft, through
 * submit to onSend; the parent then adds messages and sets busy, which triggers the auto-scroll
 * and shows the loader row at the end of the list. Each answer bubble can send its text back out
 * through onInsert.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.TextButton
import com.tordetia.app.ui.common.MorphingLoader
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.escToDismiss
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.paperShadow

/**
 * Passed to the shadow, the border and the Surface, so all three follow the same rounded outline.
 */
private val PANEL_SHAPE = RoundedCornerShape(12.dp)
private val BUBBLE_SHAPE = RoundedCornerShape(10.dp)

/**
 * The floating "chat with your materials" side panel — conversation, input and clear/close
 * controls.
 */
@Composable
fun ChatPanel(
    messages: List<ChatMessage>,
    busy: Boolean,
    onSend: (String) -> Unit,
    onClear: () -> Unit,
    onInsert: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The draft belongs to this composable and not to the parent, and only submit clears it.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Follow new messages and the typing indicator as they appear.
    LaunchedEffect(messages.size, busy) {
        if (messages.isNotEmpty()) {
            // This targets the last message, not the loader row. With 3 messages and busy set,
            // items 0 to 2 are messages and the loader is index 3, but the scroll goes to index 2.
            // runCatching absorbs the cancellation thrown when a key change restarts the effect
            // during the animation.
            runCatching { listState.animateScrollToItem(messages.size - 1) }
        }
    }

    // Sends the trimmed draft and clears the field, unless it is blank or an answer is pending.
    fun submit() {
        val text = draft.trim()
        // A draft of only spaces trims to empty and is ignored. While busy, pressing Send does
        // nothing and keeps the typed text for a later attempt.
        if (text.isNotEmpty() && !busy) {
            // The draft is cleared before the callback runs; the trimmed copy in text is what
            // onSend receives.
            draft = ""
            onSend(text)
        }
    }

    // Padding is applied only on the top, end and bottom edges. escToDismiss sits on this outer
    // Box, so Esc inside the panel calls the same onClose as the close button.
    Box(
        modifier =
            modifier
                .padding(top = Spacing.md, end = Spacing.md, bottom = Spacing.md)
                .escToDismiss(onClose),
        contentAlignment = Alignment.TopStart,
    ) {
        // The panel has a fixed width and fills the height. Elevation is zeroed so that the only
        // shadow and outline come from the paperShadow and border modifiers.
        Surface(
            modifier =
                Modifier
                    .width(340.dp)
                    .fillMaxHeight()
                    .paperShadow(22.dp, PANEL_SHAPE)
                    .border(1.dp, MaterialTheme.colorScheme.outlineVariant, PANEL_SHAPE),
            shape = PANEL_SHAPE,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
        ) {
            Column(modifier = Modifier.padding(Spacing.md)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight stretches the title column, which pushes the clear and close
                    // buttons to the trailing edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "Ask Materials",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "On-device answers",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    TooltipIconButton("Clear chat", onClick = onClear) {
                        Text("⌫", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    TooltipIconButton("Close Ask Materials", onClick = onClose, shortcut = "Esc") {
                        Text("x", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
                Spacer(Modifier.size(Spacing.xs))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(Modifier.size(Spacing.xs))

                // The placeholder appears only when there are no messages and nothing is pending.
                // If busy is set with an empty list, the LazyColumn is shown with just the loader
                // row.
                if (messages.isEmpty() && !busy) {
                    Column(
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(Spacing.lg),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            "Ask about this note.",
                            color = MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Spacer(Modifier.size(Spacing.xxs))
                        Text(
                            "Summaries, simplifications and answers stay on your device first.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    // The weight gives the list all the height left between the header and the
                    // input row. listState is the same object the LaunchedEffect above scrolls.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
                    ) {
                        items(messages) { msg ->
                            ChatMessageItem(msg, onInsert = onInsert)
                        }
                        // The loader is added as one extra item after the messages, at index
                        // messages.size.
                        if (busy) item { AmberLoadingIndicator(true) }
                    }
                }

                Spacer(Modifier.size(Spacing.xs))
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Spacer(Modifier.size(Spacing.xs))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // singleLine together with ImeAction.Send makes Enter fire the keyboard
                    // action. That action and the button both call submit, so both follow the same
                    // blank and busy rules.
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("Ask a question") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                        keyboardActions = KeyboardActions(onSend = { submit() }),
                        singleLine = true,
                        shape = MaterialTheme.shapes.medium,
                    )
                    Spacer(Modifier.size(Spacing.xs))
                    TooltipIconButton("Send question", onClick = { submit() }, shortcut = "Enter") {
                        Text(">", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }
    }
}

/** One chat bubble: the student's questions on the right, answers on the left with an Insert action. */
@Composable
private fun ChatMessageItem(msg: ChatMessage, onInsert: (String) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (msg.fromUser) Arrangement.End else Arrangement.Start,
    ) {
        Surface(
            modifier = Modifier.widthIn(max = 280.dp),
            shape = BUBBLE_SHAPE,
            color = if (msg.fromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Column(modifier = Modifier.padding(horizontal = Spacing.sm, vertical = Spacing.xs)) {
                Text(
                    msg.text,
                    color = if (msg.fromUser) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only answers can be put into the note.
                if (!msg.fromUser) {
                    // The full, unmodified message text goes to onInsert.
                    TextButton(onClick = { onInsert(msg.text) }) { Text("Insert into note") }
                }
            }
        }
    }
}

/** The amber "thinking" row shown while an answer is on its way. */
@Composable
private fun AmberLoadingIndicator(loading: Boolean) {
    if (!loading) return
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(Spacing.xs)) {
        // The loader color comes from the theme's semantic warning color through a composition
        // local, not from the Material color scheme.
        MorphingLoader(color = LocalTordetiaSemanticColors.current.warning)
        Spacer(Modifier.size(Spacing.xs))
        Text(
            "Thinking\u2026",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
