/*
 * Shows themed snackbar notifications: an extension posts a trash message with Undo and waits for
 * its outcome, a host composable places snackbars at the end edge, and a private card draws each
 * SnackbarData. The host hands every snackbar its state produces to the card. The card's buttons
 * call performAction or dismiss, which end the pending showSnackbar call, so showUndoableTrash
 * runs onUndo only after the user taps Undo.
 */
package com.tordetia.app.ui.common

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import com.tordetia.app.ui.theme.IconSizes
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.paperShadow

/**
 * 400 dp cap for the toast surface, so long notifications wrap inside a
 * single card.
 */
private val SnackbarMaxWidth = 400.dp

/** Toast shown after a delete-to-trash, offering Undo. */
suspend fun SnackbarHostState.showUndoableTrash(name: String, onUndo: () -> Unit) {
    // showSnackbar suspends until the snackbar leaves the screen, so the caller's coroutine waits
    // for the Long duration or for the user to act, and later snackbars on the same state queue
    // behind this one.
    val result = showSnackbar(
        message = "Moved \"$name\" to Trash",
        actionLabel = "Undo",
        withDismissAction = true,
        duration = SnackbarDuration.Long,
    )
    // Timing out or tapping the close button returns Dismissed, so onUndo is skipped in those
    // cases.
    if (result == SnackbarResult.ActionPerformed) onUndo()
}

/**
 * Snackbar host aligned to the end edge, padded away from the end and
 * bottom.
 */
@Composable
fun TordetiaSnackbarHost(
    hostState: SnackbarHostState,
    modifier: Modifier = Modifier,
) {
    // The full-width Box with CenterEnd pushes the host to the end edge. The caller's modifier
    // goes to the host, not the Box, so it cannot change this alignment.
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.CenterEnd,
    ) {
        SnackbarHost(
            hostState = hostState,
            modifier = modifier.padding(
                end = Spacing.lg,
                bottom = Spacing.lg,
            ),
            snackbar = { data -> TordetiaSnackbar(data) },
        )
    }
}

/** Tidy compact toast card. */
@Composable
private fun TordetiaSnackbar(data: SnackbarData) {
    // The shadow is drawn by paperShadow rather than by the Surface, whose tonal and shadow
    // elevations are zero. The same medium shape goes to both, so the shadow follows the card
    // outline.
    Surface(
        modifier = Modifier
            .widthIn(max = SnackbarMaxWidth)
            .paperShadow(elevation = 14.dp, shape = MaterialTheme.shapes.medium),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = Spacing.md, vertical = Spacing.xs),
            verticalAlignment = Alignment.CenterVertically,
            // Tight gap so the message, action and dismiss sit close together.
            horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
        ) {
            // weight(1f) gives the message the width left after the buttons, so long text wraps
            // inside the 400 dp card instead of pushing Undo and the close button out.
            Text(
                text = data.visuals.message,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            val action = data.visuals.actionLabel
            if (action != null) {
                // remember(data) keeps one lambda per snackbar, so onClick stays the same across
                // recompositions and is replaced when the next snackbar arrives.
                val performAction = remember(data) { { data.performAction() } }
                TextButton(onClick = performAction) {
                    Text(text = action)
                }
            }
            // This is shown only when the snackbar was requested with withDismissAction, as
            // showUndoableTrash does. Its dismiss call ends showSnackbar with Dismissed.
            if (data.visuals.withDismissAction) {
                val dismiss = remember(data) { { data.dismiss() } }
                TooltipIconButton(
                    tooltip = "Dismiss notification",
                    onClick = dismiss,
                    modifier = Modifier.size(32.dp),
                ) {
                    // Compact close icon.
                    Icon(imageVector = Icons.Outlined.Close, contentDescription = null, modifier =
                        Modifier.size(IconSizes.compact), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
