package com.tordetia.app.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties
import com.tordetia.app.ui.theme.TordetiaEase
import kotlinx.coroutines.delay

/** How long hover or keyboard focus must last before the bubble opens. */
const val TOOLTIP_DELAY_MS = 500L

/**
 * A label bubble for a control: an inverse-surface bubble with xs corners, a fade-in, and an
 * optional trailing shortcut.
 *
 * The bubble appears on hover (unless the control was pressed while hovered) or on keyboard
 * focus, once that state has lasted [TOOLTIP_DELAY_MS]. Focus that follows a recent pointer
 * press (read via [PointerActivity] and the last press time) does not count as keyboard focus.
 * Escape dismisses the current bubble, and it stays dismissed until the control loses focus.
 * `enabled = false` passes content straight through.
 *
 * The bubble is a small anchored [Popup] keyed off `hoverable`.
 */
@Composable
public fun Tooltip(
    text: String,
    modifier: Modifier = Modifier,
    shortcut: String? = null,
    enabled: Boolean = true,
    content: @Composable () -> Unit
) {
    val hoverSource = remember { MutableInteractionSource() }
    val hovered by hoverSource.collectIsHoveredAsState()
    // A click ends the hover-cause: the flag clears once the pointer has actually left, so a
    // pressed hover cannot re-arm the bubble before the next real enter.
    var pressedWhileHovered by remember { mutableStateOf(false) }
    // Time of the last pointer press, used to tell click-focus from keyboard focus.
    var lastPressAt by remember { mutableLongStateOf(0L) }
    // This is recomputed only when focus changes, so a press while the control is already focused
    // does not clear it.
    var keyboardFocus by remember { mutableStateOf(false) }
    // Escape dismisses this bubble; it stays dismissed until the control loses focus.
    var dismissed by remember { mutableStateOf(false) }
    var show by remember { mutableStateOf(false) }

    // The hover-cause re-arms once the pointer has actually left the control.
    LaunchedEffect(hovered) { if (!hovered) pressedWhileHovered = false }
    // Escape dismissal and enabled = false override every cause. Keyboard focus still counts after
    // a press has cancelled the hover cause.
    val wanted = enabled && !dismissed && ((hovered && !pressedWhileHovered) || keyboardFocus)
    // The bubble opens only once `wanted` has held for TOOLTIP_DELAY_MS; any change restarts the wait.
    LaunchedEffect(wanted) {
        if (wanted) {
            // A change in wanted cancels this delay. Hovering for 400 ms and then leaving never
            // opens the bubble.
            delay(TOOLTIP_DELAY_MS)
            show = true
        } else {
            // Hiding takes effect as soon as wanted goes false, with no delay.
            show = false
        }
    }

    Box(
        modifier = modifier
            .hoverable(hoverSource)
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees a press before the content does and consumes
                        // nothing, so the control still gets its click while lastPressAt is
                        // already set when the resulting focus change arrives.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        if (event.type == PointerEventType.Press) {
                            // Wall-clock time, compared in onFocusChanged against a 300 ms window:
                            // focus arriving 120 ms after a press is not keyboard focus, focus
                            // arriving 400 ms after it can be.
                            lastPressAt = System.currentTimeMillis()
                            pressedWhileHovered = true
                        }
                    }
                }
            }
            .onFocusChanged { state ->
                // Focus that arrives with a click is pointer activation, not keyboard intent, so
                // it never arms a bubble of its own.
                keyboardFocus = state.hasFocus &&
                    System.currentTimeMillis() - lastPressAt > 300L &&
                    !PointerActivity.recentlyPressed()
                // Losing focus clears an Escape dismissal.
                if (!state.hasFocus) dismissed = false
            }
            .onPreviewKeyEvent { event ->
                // Escape hides a showing bubble without consuming the key.
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape && show) {
                    // This makes wanted false, and the effect keyed on it then hides the bubble.
                    dismissed = true
                }
                // Returning false leaves Escape unconsumed, so the control and its ancestors still
                // receive it.
                false
            },
        contentAlignment = Alignment.Center
    ) {
        content()
        // The popup leaves composition as soon as show is false, so there is no fade-out.
        if (show) {
            val density = LocalDensity.current
            // Offsets are converted to whole pixels and rebuilt only when density changes. At
            // density 2, 6.dp becomes 12 px and 8.dp becomes 16 px.
            val provider = remember(density) {
                TooltipPositionProvider(
                    with(density) { 6.dp.roundToPx() },
                    with(density) { 8.dp.roundToPx() }
                )
            }
            // The popup is not focusable and is not dismissed by outside clicks.
            Popup(
                popupPositionProvider = provider,
                properties = PopupProperties(
                    focusable = false,
                    dismissOnClickOutside = false
                )
            ) { TooltipBubble(text, shortcut) }
        }
    }
}

/** The bubble itself: xs corners and a fade-in from transparent. */
@Composable
private fun TooltipBubble(text: String, shortcut: String?) {
    val fadeMs = motionDuration(140)
    var shown by remember { mutableStateOf(false) }
    // Alpha starts at 0 and its target moves to 1 after the first composition, so the fade runs.
    // The bubble is recreated on each opening, so each opening fades in from transparent.
    LaunchedEffect(Unit) { shown = true }
    val alpha by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(fadeMs, easing = TordetiaEase),
        label = "tooltipFade"
    )
    // Inverse surface for the bubble, inverse on-surface for its text.
    Surface(
        modifier = Modifier
            .alpha(alpha)
            .widthIn(max = 280.dp),
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.inverseSurface,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(text = text, style = MaterialTheme.typography.labelMedium)
            if (shortcut != null) {
                Spacer(Modifier.width(10.dp))
                Text(
                    text = shortcut,
                    // The shortcut is dimmed against the bubble's own text color.
                    color = MaterialTheme.colorScheme.inverseOnSurface.copy(alpha = 0.7f),
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
