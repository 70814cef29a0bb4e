/*
 * Draws the status panel for a Study/Edit operation from values that the caller holds and passes
 * in, and reports button presses back through callbacks without keeping any state of its own. Each
 * recomposition picks a single view. The running view is shown whenever busy is set, and the
 * finished report is shown only once busy is null. The accent bar colour is read from the theme
 * during composition and then captured by the draw lambda. Fact-check corrections are capped by
 * MAX_SHOWN, and the rest are folded into a count.
 */
package com.tordetia.app.ui.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.common.MorphingLoader
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.util.MathText

/** How many correction lines we show inline before folding the rest. */
private const val MAX_SHOWN = 4

/** What each operation does, shown while it runs. */
private fun FollowUpKind.stepsBlurb(): String = when (this) {
    FollowUpKind.EXPAND -> "Fact-checking, filling the gaps and rewriting it more clearly."
    FollowUpKind.SUMMARISE -> "Fact-checking, then pulling out what you need to remember."
    FollowUpKind.SIMPLIFY -> "Fact-checking, then putting it in plainer words without dropping anything."
    FollowUpKind.FLASHCARDS -> ""
}

/**
 * The status panel for a Study/Edit operation.
 *
 *  - While it runs it says what it is doing, how far along it is and offers a way to stop it.
 *  - When it is done it shows the report: its headline and notes, what the fact-check corrected,
 *    or that it found nothing to correct, with undo (when the edit is undoable) and dismiss.
 *
 * Shows nothing when there is neither a running operation nor a report.
 */
@Composable
fun StudyEditCard(
    busy: FollowUpKind?,
    progress: String?,
    report: StudyEditReport?,
    stopping: Boolean,
    onStop: () -> Unit,
    onUndo: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here means nothing is composed at all, so the caller's modifier and the panel's
    // padding take up no space.
    if (busy == null && report == null) return

    // The colour is read here because drawBehind's lambda runs in a DrawScope, where the
    // composable MaterialTheme getters can't be called.
    val barColour = MaterialTheme.colorScheme.primary
    // Clipping comes before the background so that both the fill and the accent bar follow the
    // rounded shape. The bar is drawn over the background, and the start padding keeps the text
    // clear of it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .drawBehind {
                // A rounded accent bar along the left edge.
                val w = 3.dp.toPx()
                drawRoundRect(
                    color = barColour,
                    topLeft = Offset.Zero,
                    size = Size(w, size.height),
                    cornerRadius = CornerRadius(w / 2, w / 2),
                )
            }
            .padding(start = Spacing.lg, top = Spacing.sm, end = Spacing.sm, bottom = Spacing.xs),
    ) {
        // If busy and report are both set, only the running view appears. The report stays hidden
        // until busy is cleared.
        if (busy != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                MorphingLoader(modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(Spacing.sm))
                Column(Modifier.weight(1f)) {
                    // The progress suffix appears only when progress is non-null. For example, a
                    // progress of "2/5" adds " · part 2/5" after the operation's working text.
                    SectionLabel("${busy.working}${progress?.let { " · part $it" } ?: ""}", Modifier, true)
                    // Once stopping is true, the step description is replaced by this message,
                    // because the stop takes effect only after the current step completes.
                    Text(
                        if (stopping) "Stopping once the current step finishes…"
                        else busy.stepsBlurb(),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                    )
                }
                // The Stop button is removed while stopping, so onStop can't be triggered again
                // for a stop that is already pending.
                if (!stopping) {
                    TextButton(onClick = onStop, modifier = Modifier.noFocusSteal()) { Text("Stop") }
                }
            }
        } else if (report != null) {
            SectionLabel(report.kind.label.uppercase(), Modifier, true)
            Spacer(Modifier.height(Spacing.xxs))
            Text(
                report.headline,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
            // Each note is shown as its own smaller, muted line beneath the headline.
            for (note in report.notes) {
                Text(
                    note,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // There are three outcomes here: a list of corrections, a "nothing found" message when
            // the check ran and found nothing, or no fact-check text at all when checked is false.
            if (report.corrections.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.xs))
                // The count picks the wording. A count of 1 gives "corrected 1 thing:", and a
                // count of 3 gives "corrected 3 things:".
                Text(
                    if (report.corrections.size == 1) "Fact-check corrected 1 thing:"
                    else "Fact-check corrected ${report.corrections.size} things:",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                )
                // Only the first MAX_SHOWN corrections are listed. With 6 corrections, items 1 to
                // 4 are shown. Each one is passed through MathText.toUnicode before display.
                for (fix in report.corrections.take(MAX_SHOWN)) {
                    Text(
                        "• " + MathText.toUnicode(fix),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                // This shows the overflow count. With 6 corrections it reads "and 2 more.", and it
                // is absent when there are 4 or fewer.
                if (report.corrections.size > MAX_SHOWN) {
                    Text(
                        "and ${report.corrections.size - MAX_SHOWN} more.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The caution is shown only when there are corrections, and it always follows the
                // list.
                Text(
                    "The AI can be wrong too, so check these against your course.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else if (report.checked) {
                Text(
                    "The fact-check found nothing to correct. It can miss mistakes, so it isn't a guarantee.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Row(
                Modifier.padding(top = Spacing.xxs),
                horizontalArrangement = Arrangement.spacedBy(Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Undo is offered only when the report marks the edit as undoable. Dismiss is
                // always present, so a report can always be cleared.
                if (report.undoable) {
                    OutlinedButton(
                        onClick = onUndo,
                        modifier = Modifier.noFocusSteal(),
                        shape = MaterialTheme.shapes.small,
                    ) { Text("Undo") }
                }
                TextButton(onClick = onDismiss, modifier = Modifier.noFocusSteal()) { Text("Dismiss") }
            }
        }
    }
}
