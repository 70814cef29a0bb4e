/*
 * Renders a study screen that combines a chat over the user's library with a pausable study timer.
 * Messages come from the view model's `messages` flow. Outgoing text is held in local `draft`
 * state and handed to `StudyViewModel.send` through `submit`, which also empties the field. The
 * timer is a `running` flag that drives a coroutine adding one to `seconds` each second, and
 * `formatElapsed` renders the count. While `viewModel.busy` is true, a thinking indicator is added
 * after the last message, and the list scrolls to the newest message whenever the message count
 * changes.
 */
package com.tordetia.app.ui.review

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.DeleteSweep
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import com.tordetia.app.ui.common.GroupSurface
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.common.pressBounce
import com.tordetia.app.ui.navigation.appContainer
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.PageGutter
import kotlinx.coroutines.delay

/**
 * Splits a second count into hours, minutes and seconds, and drops the hours part while it is
 * zero. For example, 3725 gives h=1, m=125/60=2 and s=5, so "1:02:05", while 65 gives "01:05".
 * Hours are not padded, so the text widens past nine hours.
 */
private fun formatElapsed(totalSeconds: Long): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/** Study mode — an interactive chat over the whole library, plus a study timer. */
@Composable
fun StudyScreen(
    navController: NavHostController,
    viewModel: StudyViewModel = viewModel(factory = StudyViewModel.factory(appContainer())),
) {
    // Recomposes the screen each time the view model emits a new message list.
    val messages by viewModel.messages.collectAsState()
    // Remembered, so the typed text persists across recompositions but is local to this screen.
    var draft by remember { mutableStateOf("") }

    // Study timer, ticking once per second while running.
    var seconds by remember { mutableStateOf(0L) }
    // Only the buttons below change this flag. It is the sole key of the ticking effect.
    var running by remember { mutableStateOf(false) }
    // A change of `running` cancels the previous coroutine and starts a new one. When it becomes
    // false, the loop does not run and the effect ends. A pause cancels the pending `delay`, so
    // the partial second is dropped and a resume waits a full second before the next tick.
    LaunchedEffect(running) {
        while (running) {
            delay(1000)
            seconds += 1
        }
    }

    val listState = rememberLazyListState()
    // Keyed on the count, so it fires when messages are added or cleared but not when a message's
    // text changes at the same count. `runCatching` keeps a failing scroll from escaping the
    // effect. The target is the last message, not the thinking row after it.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) runCatching { listState.animateScrollToItem(messages.size - 1) }
    }

    // Returns to the notebooks list, navigating there if it is not on the back stack.
    fun goHome() {
        // `popBackStack` returns false when no "notebooks" entry is on the back stack, and only
        // then is it pushed. `inclusive = false` keeps that entry itself on the stack.
        if (!navController.popBackStack("notebooks", inclusive = false)) navController.navigate("notebooks")
    }

    Column(Modifier.fillMaxSize().padding(horizontal = PageGutter, vertical = Spacing.sm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Study", Modifier.weight(1f), color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = { goHome() }) { Text("Home") }
        }
        Spacer(Modifier.height(Spacing.sm))

        // Hero: study timer + message count.
        GroupSurface(Modifier.fillMaxWidth()) {
            Row(
                Modifier.padding(horizontal = Spacing.md, vertical = Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    formatElapsed(seconds), Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(
                    "${messages.size} messages", color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.width(Spacing.sm))
                // A single remembered source is shared by the Start/Resume and Pause buttons, so
                // `pressBounce` follows whichever button is currently shown.
                val timerSource = remember { MutableInteractionSource() }
                if (!running) {
                    Button(
                        onClick = { running = true },
                        modifier = Modifier.pressBounce(timerSource),
                        shape = MaterialTheme.shapes.small,
                        interactionSource = timerSource,
                    ) {
                        Icon(
                            Icons.Outlined.PlayArrow,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                        )
                        Spacer(Modifier.width(Spacing.xs))
                        // The label depends only on `seconds`. Pausing before the first tick still
                        // shows "Start", while pausing at 5 seconds shows "Resume".
                        Text(if (seconds == 0L) "Start" else "Resume")
                    }
                } else {
                    OutlinedButton(
                        onClick = { running = false },
                        modifier = Modifier.pressBounce(timerSource),
                        shape = MaterialTheme.shapes.small,
                        interactionSource = timerSource,
                    ) { Text("Pause") }
                }
                Spacer(Modifier.width(Spacing.xs))
                // Clearing `running` cancels the ticking effect, and zeroing `seconds` returns the
                // clock to "00:00" and the label to "Start".
                OutlinedButton(
                    onClick = { running = false; seconds = 0L },
                    shape = MaterialTheme.shapes.small,
                ) { Text("Reset") }
            }
        }

        Spacer(Modifier.height(Spacing.sm))

        // The empty-state column takes the same `weight(1f)` as the list, so the input row stays
        // at the bottom in both cases.
        if (messages.isEmpty()) {
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(Spacing.lg),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "Ask me anything about your notes.",
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                Spacer(Modifier.height(Spacing.xs))
                Text(
                    "I answer from your whole library — try \"quiz me on…\".",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.weight(1f),
                state = listState,
                contentPadding = PaddingValues(bottom = Spacing.sm),
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // The index keeps keys unique when the same text is sent more than once.
                items(messages.size, key = { "$it:" + messages[it].text + messages[it].fromUser }) {
                    MessageRow(messages[it])
                }
                // The indicator is an extra list item after the messages, so it disappears as soon
                // as the view model clears `busy`.
                if (viewModel.busy) {
                    item { ThinkingRow() }
                }
            }
        }

        Spacer(Modifier.height(Spacing.xs))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // `singleLine` together with `ImeAction.Send` makes the keyboard's action key call
            // `submit` instead of inserting a newline.
            OutlinedTextField(
                value = draft,
                onValueChange = { draft = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Message your library…") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit(viewModel, draft) { draft = "" } }),
                singleLine = true,
                shape = MaterialTheme.shapes.medium,
            )
            Spacer(Modifier.width(Spacing.xs))
            // Uses the same `submit` path as the keyboard action, so both ways of sending trim the
            // text and clear the field identically.
            TooltipIconButton(
                "Send message",
                { submit(viewModel, draft) { draft = "" } },
                shortcut = "Enter",
            ) {
                Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = Color.Unspecified)
            }
            Spacer(Modifier.width(Spacing.xs))
            // Passed as a method reference, so the button calls `clear` on the view model
            // directly. The draft and the timer are left untouched.
            TooltipIconButton("Clear chat", viewModel::clear) {
                Icon(Icons.Outlined.DeleteSweep, contentDescription = null,
                    modifier = Modifier.size(18.dp), tint = Color.Unspecified)
            }
        }
    }
}

/**
 * Trims the draft and returns early on blank input without clearing the field. For example, "  hi
 * " sends "hi", while "   " does nothing. `reset` runs before `send`, so the field is already
 * empty when the view model receives the text.
 */
private fun submit(viewModel: StudyViewModel, draft: String, reset: () -> Unit) {
    val text = draft.trim()
    if (text.isEmpty()) return
    reset()
    viewModel.send(text)
}

/** One chat message: the student's on the right in the primary tint, the tutor's on the left. */
@Composable
private fun MessageRow(message: StudyMessage) {
    // Message alignment depends only on `fromUser`: the user's messages go to the end and the
    // tutor's to the start.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (message.fromUser) Arrangement.End else Arrangement.Start) {
        Text(
            message.text,
            modifier = Modifier
                .widthIn(max = 560.dp)
                .background(
                    if (message.fromUser) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    MaterialTheme.shapes.medium,
                )
                .padding(horizontal = Spacing.sm, vertical = Spacing.xs),
            color = if (message.fromUser) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** Shown under the last message while the answer is on its way. */
@Composable
private fun ThinkingRow() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A small indeterminate spinner with no progress value. It only shows that an answer is
        // pending.
        CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(Spacing.xs))
        Text("Thinking…", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
