/*
 * Shows a modal status card over the screen while cards are generated, choosing its label,
 * headline, detail line, hint and button from the CardGeneration case it is given. The caller owns
 * the state and both callbacks: the overlay only reads state and reports a cancel or finish press.
 * User-facing text comes from GenerationCopy, except the "Part n of m", "Cancel generation" and
 * "Done" strings written inline. A brick-breaking game inside the card plays only while generation
 * is Running.
 */
package com.tordetia.app.ui.review

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.common.SectionLabel
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.paperShadow

/** Generation overlay: status card centered over a dim scrim that swallows
 *  taps. */
@Composable
fun GenerationOverlay(
    state: CardGeneration,
    onCancel: () -> Unit,
    onFinish: () -> Unit,
    copy: GenerationCopy = GenerationCopy(),
) {
    // Non-null only while generation is Running; the brick game is paused whenever it is null.
    val running = state as? CardGeneration.Running

    // The scrim fills the screen at 32% alpha, and the card is centered on it; keying pointerInput
    // on Unit installs the tap detector once, so recompositions do not restart it.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.32f))
            .pointerInput(Unit) {
                detectTapGestures { } // swallow taps on the scrim
            },
        contentAlignment = Alignment.Center,
    ) {
        // Because widthIn(max = 680.dp) comes before fillMaxWidth, the card fills narrow screens
        // less the padding but stops at 680dp on wide ones. Tonal and shadow elevation are zero,
        // so paperShadow alone gives the card its depth.
        Surface(
            modifier = Modifier
                .padding(Spacing.lg)
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .paperShadow(elevation = 24.dp),
            shape = MaterialTheme.shapes.large,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) {
            Column(Modifier.padding(Spacing.lg)) {
                // Idle and Running both fall to the else branch and show copy.making.
                SectionLabel(
                    when (state) {
                        is CardGeneration.Done -> copy.ready
                        is CardGeneration.Failed -> copy.failed
                        else -> copy.making
                    },
                    accent = true,
                )
                Spacer(Modifier.height(Spacing.xxs))
                // For Done, a count of 1 gives "1 <one> ready" and 3 gives "3 <many> ready";
                // maxLines = 2 bounds long Running messages, and Idle leaves the headline empty.
                Text(
                    when (state) {
                        is CardGeneration.Running -> state.message
                        is CardGeneration.Done -> if (state.cards == 1) "1 ${copy.one} ready" else "${state.cards} ${copy.many} ready"
                        is CardGeneration.Failed -> copy.couldNot
                        CardGeneration.Idle -> ""
                    },
                    style = MaterialTheme.typography.titleLarge,
                    color = MaterialTheme.colorScheme.onSurface,
                    maxLines = 2,
                )
                Spacer(Modifier.height(Spacing.xs))
                // Failed shows its message in the error color. Done shows copy.thin(cards,
                // requested) when fewer cards came back than were asked for, so 4 of 10 gives
                // thin(4, 10), and shows copy.full otherwise.
                when (state) {
                    is CardGeneration.Running -> if (state.total > 0) {
                        // The total > 0 guard keeps this division from dividing by zero, for
                        // example step 2 of 5 gives 0.4. Keying remember on state builds a new
                        // lambda for each new Running value, and the bar reads the fraction
                        // through that lambda.
                        val progress = remember(state) { { state.step.toFloat() / state.total } }
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(Spacing.xxs))
                        // The step is shown one-based, so step 2 of 5 reads "Part 3 of 5";
                        // coerceAtMost keeps step == total at "Part 5 of 5" rather than "Part 6 of
                        // 5".
                        Text(
                            "Part ${(state.step + 1).coerceAtMost(state.total)} of ${state.total}",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    } else {
                        // With no known total, the bar is indeterminate.
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                    is CardGeneration.Failed -> Text(
                        state.message,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                    is CardGeneration.Done -> Text(
                        if (state.cards < state.requested) copy.thin(state.cards, state.requested)
                        else copy.full,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    CardGeneration.Idle -> {}
                }

                Spacer(Modifier.height(Spacing.sm))
                // The fixed 340dp height keeps the card the same size whichever state is shown.
                BrickBreakGame(
                    Modifier
                        .fillMaxWidth()
                        .height(340.dp),
                    paused = running == null,
                )

                Spacer(Modifier.height(Spacing.sm))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // weight(1f) lets the hint take the free width and pushes the button to the
                    // right edge; Failed and Idle leave the hint empty.
                    Text(
                        when (state) {
                            is CardGeneration.Running -> copy.waiting
                            is CardGeneration.Done -> copy.doneHint
                            else -> ""
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(Spacing.sm))
                    // Only Running offers onCancel. Done, Failed and Idle all call onFinish: Done
                    // through a filled button labelled copy.open, and the others through an
                    // outlined "Done" button.
                    when (state) {
                        is CardGeneration.Running -> TextButton(onCancel) { Text("Cancel generation") }
                        is CardGeneration.Done -> Button(
                            onClick = onFinish,
                            shape = MaterialTheme.shapes.small,
                        ) { Text(copy.open) }
                        else -> OutlinedButton(
                            onClick = onFinish,
                            shape = MaterialTheme.shapes.small,
                        ) { Text("Done") }
                    }
                }
            }
        }
    }
}
