/*
 * Runs a brick-break game as a Compose Canvas, drawing a field kept in a remembered BrickGame. A
 * frame loop in LaunchedEffect calls game.step with the elapsed seconds, while pointer and key
 * handlers write the paddle target, held arrows and presses into the same object. The Canvas reads
 * it back each frame to draw bricks, paddle, ball, HUD and one overlay. The loop runs only while
 * neither paused nor game.over holds.
 */
package com.tordetia.app.ui.review

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import com.tordetia.app.ui.theme.NotebookColors

import kotlinx.coroutines.isActive

/**
 * Bricks are read row-major as bricks[r * COLS + c], so the array needs at least ROWS * COLS
 * entries (45; last index 4 * 9 + 8 = 44).
 */
private const val COLS = 9
private const val ROWS = 5

// Brick-break in Compose Canvas.
//
// The ball launches itself, so reach for the mouse and steer the paddle (it
// always follows the cursor); the arrow keys are there too. Plain Canvas with
// a `withFrameNanos` physics loop.
@Composable
fun BrickBreakGame(
    modifier: Modifier = Modifier,
    paused: Boolean = false,
) {
    // Kept across recompositions: the frame loop, input handlers and drawing all share this one
    // instance.
    val game = remember { BrickGame() }
    // Keyboard steering; the Canvas only takes pointer events otherwise.
    val focus = remember { FocusRequester() }
    // Theme values are read here because the Canvas draw lambda is not composable and cannot read
    // MaterialTheme itself.
    val paddleColor = MaterialTheme.colorScheme.primary
    val ballColor = MaterialTheme.colorScheme.onSurface
    val fieldColor = MaterialTheme.colorScheme.secondaryContainer
    val veilColor = MaterialTheme.colorScheme.surface
    val frameColor = MaterialTheme.colorScheme.outlineVariant
    val hudStyle = MaterialTheme.typography.labelMedium.copy(color = MaterialTheme.colorScheme.onSurfaceVariant)
    val bigStyle = MaterialTheme.typography.titleMedium.copy(color = MaterialTheme.colorScheme.onSurface)
    // Density is captured so resize receives the pixel-per-dp factor along with the pixel size.
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()

    // Keying on paused and game.over restarts the effect whenever either changes; while either is
    // true it returns at once, so no steps run.
    LaunchedEffect(paused, game.over) {
        if (paused || game.over) return@LaunchedEffect
        // requestFocus throws if the requester is not yet attached, so a failure is swallowed
        // rather than cancelling the loop.
        runCatching { focus.requestFocus() }
        // Reset on each restart, so the first frame after a pause gets dt 0 instead of the whole
        // paused gap.
        var last = 0L
        while (isActive) {
            withFrameNanos { now ->
                val dt = if (last == 0L) 0f else ((now - last) / 1e9f).coerceAtMost(0.034f)
                last = now
                game.step(dt)
            }
        }
    }

    Canvas(
        modifier
            .clip(MaterialTheme.shapes.medium)
            .background(fieldColor)
            .border(1.dp, frameColor, MaterialTheme.shapes.medium)
            .onSizeChanged { size -> game.resize(size.width.toFloat(), size.height.toFloat(), density.density) }
            .pointerInput(Unit) {
                awaitPointerEventScope {
                    // Events with no pointer change are skipped; Move and Enter only set pointerX,
                    // so the paddle follows a hovering mouse without a press.
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull() ?: continue
                        when (event.type) {
                            PointerEventType.Move, PointerEventType.Enter -> game.pointerX = change.position.x
                            PointerEventType.Press -> {
                                game.pointerX = change.position.x
                                game.onPress()
                                // Focusing on click lets the arrow keys and space work afterwards.
                                runCatching { focus.requestFocus() }
                            }
                        }
                    }
                }
            }
            .focusRequester(focus)
            .onKeyEvent { event ->
                val down = event.type == KeyEventType.KeyDown
                // Both KeyDown and KeyUp set the held flags, so releasing an arrow clears its
                // flag; returning true consumes the key.
                when (event.key) {
                    Key.DirectionLeft -> {
                        game.leftHeld = down
                        true
                    }
                    Key.DirectionRight -> {
                        game.rightHeld = down
                        true
                    }
                    Key.Spacebar -> {
                        // Space fires onPress only on KeyDown; its KeyUp is still consumed.
                        if (down) game.onPress()
                        true
                    }
                    else -> false
                }
            }
            .focusable(),
    ) {
        // Read the frame signal so the canvas redraws as the game steps.
        game.frame
        val w = size.width
        val h = size.height
        val brickW = game.brickWidth()

        for (r in 0 until ROWS) {
            // Row tints cycle through NotebookColors by index, so it must be non-empty; with fewer
            // than ROWS colours, lower rows repeat earlier tints.
            val tint = NotebookColors[r % NotebookColors.size]
            for (c in 0 until COLS) {
                if (!game.bricks[r * COLS + c]) continue
                // A brick's x is side + c * (brickW + gap); for column 2 that is side + 2 *
                // (brickW + gap).
                drawRoundRect(
                    color = tint.copy(alpha = 0.92f),
                    topLeft = Offset(game.side + c * (brickW + game.gap), game.top + r * (game.brickH + game.gap)),
                    size = Size(brickW, game.brickH),
                    cornerRadius = CornerRadius(3.dp.toPx()),
                )
            }
        }

        // Paddle.
        drawRoundRect(
            color = paddleColor,
            topLeft = Offset(game.paddleX - game.paddleW / 2f, game.paddleY()),
            size = Size(game.paddleW, game.paddleH),
            cornerRadius = CornerRadius(game.paddleH / 2f),
        )

        // Ball.
        drawCircle(color = ballColor, radius = game.ballR, center = Offset(game.ballX, game.ballY))

        // HUD: score/level on the left, lives on the right.
        val score = measurer.measure(AnnotatedString("Score ${game.score} · Level ${game.level}"), hudStyle)
        drawText(score, topLeft = Offset(game.side, 8.dp.toPx()))
        // String.repeat throws for a negative count, so lives must not drop below zero when drawn.
        val lives = measurer.measure(AnnotatedString("♥".repeat(game.lives)), hudStyle)
        // Right-aligned: the measured width is subtracted so the hearts end at w - side.
        drawText(lives, topLeft = Offset(w - game.side - lives.size.width, 8.dp.toPx()))

        // Overlays.
        when {
            // Pause takes priority over game over; the launch hint appears only when neither
            // applies.
            paused -> {
                drawRect(color = veilColor.copy(alpha = 0.6f))
                drawCentred(measurer, w, "Paused", h * 0.5f, bigStyle)
            }
            game.over -> {
                drawRect(color = veilColor.copy(alpha = 0.6f))
                drawCentred(measurer, w, "Game over · ${game.score} points", h * 0.46f, bigStyle)
                drawCentred(measurer, w, "Click to play again", h * 0.56f, hudStyle)
            }
            !game.launched -> drawCentred(measurer, w, "Move the mouse to steer · the ball launches itself", h * 0.6f, hudStyle)
        }
    }
}

private fun DrawScope.drawCentred(
    measurer: TextMeasurer,
    w: Float,
    text: String,
    y: Float,
    style: TextStyle,
) {
    val layout = measurer.measure(AnnotatedString(text), style)
    // The x is (w - width) / 2, so text wider than w starts at a negative x and is clipped on both
    // sides.
    drawText(layout, topLeft = Offset((w - layout.size.width) / 2f, y))
}
