package com.tordetia.app.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.theme.TordetiaEase

/**
 * Desktop-input layer for the Tordetia design system.
 *
 * This is the shared vocabulary of *behaviour* every desktop component needs.
 * The direction is explicitly desktop-first: hover, pointer affordances,
 * tooltips, and a keyboard contract (focus rings, Escape-to-dismiss,
 * auto-focus). Nothing in here assumes touch.
 *
 * The contract every component in `common/` should honour:
 *
 * ```
 *   var hovered by remember { mutableStateOf(false) }
 *   val interaction = remember { MutableInteractionSource() }
 *
 *   Box(
 *       modifier = baseModifier            // the caller's size / shape / colour
 *           .handCursor()                     // pointer affordance
 *           .pressBounce(interaction)         // scale(0.96) on press
 *           .focusRing(interaction)           // ring on keyboard focus only
 *           .onHoverChanged { hovered = it }  // hook for hover-aware colour
 *           .clickable(
 *               interactionSource = interaction,
 *               indication = null,            // we draw our own interaction feedback
 *           ) { onClick() },
 *   ) { content() }
 * ```
 *
 * Notes:
 * - `indication = null` on a shared `MutableInteractionSource` disables the
 *   default ripple entirely; the content composable owns its own hover /
 *   press / focus-aware visuals off the same source.
 * - `pressBounce` reads the press state via `collectIsPressedAsState` on the
 *   shared source.
 * - `focusRing` only fires on keyboard focus. A mouse click on a focusable
 *   does not paint the ring.
 */

// -- Reduced motion --------------------------------------------------------

/**
 * When true, animations collapse to an instant state change.
 */
val LocalReducedMotion: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

// -- Interaction modifiers (common) ----------------------------------------

/**
 * The clickable-pointer affordance. Use on anything that responds to click.
 */
fun Modifier.handCursor(): Modifier =
    pointerHoverIcon(PointerIcon.Hand)

/**
 * The inline-text affordance. Use over editable text (TextField / TextBox /
 * search-as-you-type) so the cursor reads as "this is text input."
 */
fun Modifier.textCursor(): Modifier =
    pointerHoverIcon(PointerIcon.Text)

/**
 * The precision-pick affordance — for canvas-style surfaces.
 */
fun Modifier.crosshairCursor(): Modifier =
    pointerHoverIcon(PointerIcon.Crosshair)

/**
 * An [IconButton] that shows a hover tooltip.
 *
 * [tooltip] is shown via Tordetia's [Tooltip]. The underlying button also
 * carries [tooltip] as an
 * `Modifier.semantics { contentDescription = tooltip }` so screen readers
 * and accessibility tools read the same label.
 *
 * [shortcut] is passed on to the tooltip. Pass `null` for tooltips that have
 * no direct keyboard shortcut.
 */
@Composable
fun TooltipIconButton(
    tooltip: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttonModifier: Modifier = Modifier,
    enabled: Boolean = true,
    shortcut: String? = null,
    icon: @Composable () -> Unit,
) {
    // A single source is shared by IconButton and pressBounce, so the bounce follows the button's
    // own presses.
    val interaction = remember { MutableInteractionSource() }
    // enabled is passed to the tooltip as well, so its behaviour follows the button's state.
    Tooltip(tooltip, modifier, shortcut, enabled) {
        IconButton(
            onClick = onClick,
            enabled = enabled,
            interactionSource = interaction,
            modifier = buttonModifier
                .handCursor()
                .pressBounce(interaction)
                .semantics { contentDescription = tooltip },
        ) {
            // The button already publishes the accessible name above; the icon
            // just renders underneath.
            Box(Modifier.clearAndSetSemantics { }) { icon() }
        }
    }
}

/**
 * Tracks pointer hover and reports it via [onHover]. The caller wears this
 * on a composable whose visual treatment changes on hover (e.g. a border that
 * lifts with the cursor).
 */
@Composable
fun Modifier.onHoverChanged(onHover: (Boolean) -> Unit): Modifier {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // Keyed on hovered, so onHover runs once per hover change with that recomposition's lambda. It
    // also runs once with false when the modifier first composes.
    androidx.compose.runtime.LaunchedEffect(hovered) { onHover(hovered) }
    return hoverable(source)
}

/**
 * The Tordetia scrollbar style — a slim, rounded thumb in outline-variant
 * that turns to outline on hover.
 */
@Composable
private fun tordetiaScrollbarStyle(): ScrollbarStyle {
    // Starting from the platform default keeps every field not overridden here at its default.
    val base = androidx.compose.foundation.defaultScrollbarStyle()
    return base.copy(
        minimalHeight = 24.dp,
        thickness = 8.dp,
        shape = RoundedCornerShape(4.dp),
        hoverDurationMillis = 300,
        unhoverColor = MaterialTheme.colorScheme.outlineVariant,
        hoverColor = MaterialTheme.colorScheme.outline,
    )
}

/**
 * A vertically-scrolling [Column] with the Tordetia scrollbar attached on the
 * trailing edge.
 *
 * The scrollbar always mounts in the layout so `rememberScrollbarAdapter`
 * captures live [androidx.compose.foundation.v2.ScrollbarAdapter] metrics — but
 * it only paints when the pointer hovers the content or a scroll is in
 * progress. Idle, the thumb fades to transparent (driven by `animateFloatAsState`
 * with a [motionDuration], so the fade respects [LocalReducedMotion]).
 *
 * Use this wherever a panel falls back to a bare `verticalScroll` Column and
 * needs the desktop-standard scrollbar.
 */
@Composable
fun ScrollbarColumn(
    modifier: Modifier = Modifier,
    state: ScrollState? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A caller-supplied state lets outside code observe or drive the scroll; otherwise this
    // composable owns one.
    val scrollState = state ?: rememberScrollState()
    var hovered by remember { mutableStateOf(false) }
    // Show on hover or while a scroll is in flight; hide otherwise.
    val show = hovered || scrollState.isScrollInProgress
    // Under reduced motion motionDuration(140) is 0, so the fade snaps between 0 and 1.
    val alpha by androidx.compose.animation.core.animateFloatAsState(
        targetValue = if (show) 1f else 0f,
        animationSpec = androidx.compose.animation.core.tween(durationMillis = motionDuration(140), easing = TordetiaEase),
        label = "scrollbarFade",
    )

    // Hover is tracked on the Box wrapping both the content and the bar, so pointing anywhere over
    // the content reveals the scrollbar.
    Box(modifier = modifier.onHoverChanged { hovered = it }) {
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scrollState),
            content = content,
        )
        // Declared after the Column, so it draws on top of the content at the trailing edge. At
        // alpha 0 it still keeps its layout slot.
        androidx.compose.foundation.VerticalScrollbar(
            adapter = androidx.compose.foundation.rememberScrollbarAdapter(scrollState),
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().alpha(alpha),
            style = tordetiaScrollbarStyle(),
        )
    }
}

/**
 * The lazy-list variant of [ScrollbarColumn] — wraps a [LazyColumn]'s
 * [LazyListState] in a [androidx.compose.foundation.VerticalScrollbar]. Mount
 * on the trailing edge of the [LazyColumn]'s containing `Box`.
 */
@Composable
fun LazyListScrollbar(
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    var hovered by remember { mutableStateOf(false) }
    val adapter = androidx.compose.foundation.rememberScrollbarAdapter(listState)
    val style = tordetiaScrollbarStyle()
    // Here the hover is tracked on the scrollbar itself, not the list, and alpha switches with no
    // fade. Alpha only affects drawing, so the hidden bar still receives hover and reveals itself
    // under the pointer.
    androidx.compose.foundation.VerticalScrollbar(
        adapter = adapter,
        modifier = modifier.fillMaxHeight().alpha(
            if (listState.isScrollInProgress || hovered) 1f else 0f,
        ).onHoverChanged { hovered = it },
        style = style,
    )
}

/**
 * A horizontal scrollbar for a horizontally-scrolling row (e.g. the
 * trailing edge of a [androidx.compose.foundation.horizontalScroll] strip).
 */
@Composable
fun RowScrollbar(
    scrollState: ScrollState,
    modifier: Modifier = Modifier,
) {
    // Unlike the vertical variants, this bar has no hover fade and is always drawn.
    val adapter = androidx.compose.foundation.rememberScrollbarAdapter(scrollState)
    androidx.compose.foundation.HorizontalScrollbar(
        adapter = adapter,
        modifier = modifier,
        style = tordetiaScrollbarStyle(),
    )
}

/**
 * Secondary-button (right-click) handler. Reports the pointer position of
 * each right-button press, e.g. to open a contextual menu without competing
 * with the primary click target.
 */
fun Modifier.onSecondaryClick(onSecondaryClick: (Offset) -> Unit): Modifier =
    pointerInput(onSecondaryClick) {
        awaitPointerEventScope {
            // Loops until the pointerInput coroutine is cancelled; because it is keyed on the
            // lambda, passing a new lambda restarts this handler.
            while (true) {
                val event = awaitPointerEvent()
                // Only the Press event is matched, so holding the right button reports once. The
                // event is not consumed, so primary-click handlers on the same node still receive
                // it.
                if (event.type == PointerEventType.Press && event.buttons.isSecondaryPressed) {
                    // An event with no pointer changes is skipped rather than reported at a
                    // made-up position.
                    val position = event.changes.firstOrNull()?.position ?: continue
                    onSecondaryClick(position)
                }
            }
        }
    }

// -- pressBounce -----------------------------------------------------------

/**
 * Scale to 0.96 while pressed and back to 1 on release, with a 140ms tween on
 * the Tordetia ease curve.
 *
 * The `MutableInteractionSource` is shared with the content's
 * `clickable` so the bounce reads the press state directly. Under
 * [LocalReducedMotion] the modifier is returned unchanged — pressing has no
 * visual effect.
 */
@Composable
fun Modifier.pressBounce(source: MutableInteractionSource): Modifier {
    // Under reduced motion skip the animation entirely.
    if (LocalReducedMotion.current) return this
    // Press state comes from the shared source, so no extra pointer handling is needed here.
    val pressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (pressed) 0.96f else 1f,
        animationSpec = tween(durationMillis = motionDuration(Motion.SHORT), easing = TordetiaEase),
        label = "press",
    )
    // graphicsLayer scales around the centre without changing the measured size, so neighbours do
    // not shift during the bounce. Example: a 100dp button draws at 96dp while pressed.
    return graphicsLayer(scaleX = scale, scaleY = scale)
}

// -- focusRing -------------------------------------------------------------

/**
 * Reactive "is this interaction in keyboard-focus without a recent pointer
 * press" state. Used by [focusRing] to suppress the ring on a mouse-click the
 * way CSS `:focus-visible` draws the ring only on keyboard focus.
 *
 * `collectIsFocusedAsState` stays true after a mouse click moves focus onto
 * the element — the ring would paint on every click without this suppression.
 * A focus change that follows a recent pointer press (per [PointerActivity])
 * does not count as keyboard focus.
 */
@Composable
fun MutableInteractionSource.collectIsKeyboardFocusedAsState(): State<Boolean> {
    val focused by collectIsFocusedAsState()
    val keyboardFocus = remember { mutableStateOf(false) }
    androidx.compose.runtime.LaunchedEffect(focused) {
        // The check runs when focus changes, so a focus gain within the window of
        // PointerActivity.recentlyPressed() counts as pointer focus; losing focus always clears
        // the ring.
        keyboardFocus.value = focused && !PointerActivity.recentlyPressed()
    }
    // The State itself is returned, not its value, so a reader recomposes when the effect flips
    // it. On the very first frame it is false even if the element already holds focus, because the
    // effect has not run yet.
    return keyboardFocus
}

/**
 * The keyboard-focus ring. Fires only on keyboard focus (not mouse click and
 * not touch tap). Draws a [width] outline (2dp by default) in primary along
 * [shape].
 */
@Composable
fun Modifier.focusRing(
    source: MutableInteractionSource,
    shape: Shape = RoundedCornerShape(8.dp),
    width: Dp = 2.dp,
): Modifier {
    // Uses keyboard focus, not plain focus, so a mouse click that focuses the element draws no
    // ring.
    val focused by source.collectIsKeyboardFocusedAsState()
    return if (focused) {
        // Clipping applies only while the ring shows, so content overflowing [shape] is cut off
        // only during keyboard focus.
        this
            .clip(shape)
            .border(width, MaterialTheme.colorScheme.primary, shape)
    } else {
        this
    }
}

// -- escToDismiss ----------------------------------------------------------

/**
 * Wires Escape to fire [onDismiss].
 */
fun Modifier.escToDismiss(onDismiss: () -> Unit): Modifier =
    onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            onDismiss()
            true
        } else false
    }

// -- autoFocus -----------------------------------------------------------------

/**
 * Auto-focus a composable when it first enters composition. Overlay surfaces
 * (Popup, ModalBottomSheet, menu popovers) use this so opening the surface
 * by click lets a keyboard continue immediately.
 *
 * Wire on the *first interactive child* of the surface (a button, a
 * clickable row, etc.) whose focus is what the surface should pick up.
 */
@Composable
fun Modifier.autoFocus(): Modifier {
    val requester = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once per entry into composition, not on every
    // recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // `runCatching` because focus assignment can fail on surfaces that
        // have no focusable child; that's a no-op, not a crash.
        runCatching { requester.requestFocus() }
    }
    // The requester must be in the modifier chain before requestFocus(); the effect runs after
    // composition, when this is already attached.
    return focusRequester(requester)
}

// -- Reduced motion --------------------------------------------------

/**
 * Canonical "is reduced-motion live in this scope" check. Returns 0 when
 * `LocalReducedMotion` is true; otherwise [defaultMs]. Use this in any
 * `tween(durationMillis = ...)` call so that one canonical read site
 * controls the gate, rather than scattered `if (LocalReducedMotion.current)`.
 *
 * Pair with:
 *  - `animateItemAware()` for `LazyColumn` items (delegates to
 *    `Modifier.animateItem()` normally).
 *  - `Modifier.pressBounce(source)` (gates internally).
 */
@androidx.compose.runtime.Composable
fun motionDuration(defaultMs: Int = 160): Int =
    if (LocalReducedMotion.current) 0 else defaultMs

/**
 * Returns the [animateItem] modifier normally; under reduced motion returns
 * `Modifier` (no spec at all).
 */
@androidx.compose.runtime.Composable
fun LazyItemScope.animateItemAware(): Modifier =
    if (LocalReducedMotion.current) Modifier else Modifier.animateItem()
