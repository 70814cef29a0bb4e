/*
 * Renders a clickable paper card whose lift, a float from 0 to 1, is animated from hover, keyboard
 * focus and press state read from one shared interaction source. The same lift value drives the
 * upward offset and the shadow from paperLift, and it is passed to the content lambda so children
 * can move in step. A focus ring is drawn after the content, outside the shape by ringInset. The
 * clickable modifier must receive the same interaction source the state reads use, because here it
 * is the only thing emitting into it.
 */
package com.tordetia.app.ui.paper

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.tordetia.app.ui.common.Motion
import com.tordetia.app.ui.common.collectIsKeyboardFocusedAsState
import com.tordetia.app.ui.common.handCursor
import com.tordetia.app.ui.common.motionDuration
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.TordetiaEase

/**
  A lightly interactive paper object: hovering or keyboard-focusing lifts the
  paper affordance, pressing settles it partway, and keyboard focus adds a clear
  focus ring. The whole component is one button. No spring overshoot, hand cursor always.
 */
@Composable
fun StudyObject(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = MaterialTheme.shapes.large,
    shadow: Boolean = true,
    ringInset: Dp = 4.dp,
    content: @Composable BoxScope.(lift: Float) -> Unit,
) {
    // remember keeps one source across recompositions; a fresh source on each pass would lose the
    // hover, focus and press state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsKeyboardFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()

    val raised = hovered || focused
    // Press is checked before hover, so a hovered card that is pressed targets 0.3 and sinks from
    // 1 to 0.3 rather than back to rest.
    val liftTarget = when {
        pressed -> 0.3f
        raised -> 1f
        else -> 0f
    }
    // Read through by, lift changes on every frame of the tween, which redraws the graphics layers
    // below.
    val lift by animateFloatAsState(
        targetValue = liftTarget,
        animationSpec = tween(motionDuration(Motion.HOVER), easing = TordetiaEase),
        label = "lift",
    )
    // Read here because the drawWithContent lambda is not composable and cannot reach
    // MaterialTheme.
    val ringColor = MaterialTheme.colorScheme.primary

    Box(
        modifier = modifier
            .graphicsLayer {
                // Negative translation moves the card up: 3dp at full lift and 0.9dp while
                // pressed.
                translationY = -3.dp.toPx() * lift
            }
            .then(if (shadow) Modifier.paperLift(lift, shape) else Modifier)
            .drawWithContent {
                drawContent()
                if (focused) {
                    val inset = ringInset.toPx()
                    // The outline is built for a box grown by inset on each side, for example
                    // 100x60 px with a 4dp inset at density 2 gives 116x76, then shifted by -inset
                    // so the ring surrounds the card evenly.
                    val outline = shape.createOutline(
                        Size(size.width + 2 * inset, size.height + 2 * inset),
                        layoutDirection,
                        this,
                    )
                    translate(-inset, -inset) {
                        drawOutline(
                            outline,
                            ringColor,
                            style = Stroke(2.dp.toPx()),
                        )
                    }
                }
            }
            .handCursor()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Passing lift lets the content add its own motion in step with the card.
        content(lift)
    }
}

/**
  Lift shadow used by [StudyObject]: rest is a faint 1.5dp contact shadow;
  [lift] adds up to 7dp more elevation and deepens the shadow colours.
 */
@Composable
fun Modifier.paperLift(lift: Float, shape: Shape = RectangleShape): Modifier {
    val shadowColor = LocalPaperColors.current.shadow
    return graphicsLayer {
        this.shape = shape
        // With clip false, children may draw past the shape, and the shape still sets the shadow
        // outline.
        clip = false
        // Elevation is 1.5dp at rest, 3.6dp while pressed and 8.5dp at full lift.
        shadowElevation = 1.5.dp.toPx() + 7.dp.toPx() * lift
        // Both alphas grow linearly with lift: ambient goes from 0.10 to 0.18 and spot from 0.18
        // to 0.32.
        ambientShadowColor = shadowColor.copy(alpha = 0.10f + 0.08f * lift)
        spotShadowColor = shadowColor.copy(alpha = 0.18f + 0.14f * lift)
    }
}
