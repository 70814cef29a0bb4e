/*
 * Runs a small brick-breaking game whose observable values sit in Compose state, so any change to
 * them triggers recomposition. The host must call resize before step does anything, because step
 * returns early while the width or height is zero. After that, the host calls step each frame and
 * onPress on input. Each step moves the paddle, keeps the ball on the paddle until launch, and
 * then handles walls, the paddle, losing the ball, one brick hit and level clear.
 */
package com.tordetia.app.ui.review

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tiny breakout clone. All physics are stored in raw pixels; the host supplies the
 * size through [resize]. Coordinates are top-left, gravity-less.
 */
internal class BrickGame {
    /**
     * Both stay 0 until resize runs, and in that state step does nothing.
     */
    var w = 0f; var h = 0f
    private var dp = 1f

    // bumped on every step, resize and restart so observers see the new state
    var frame by mutableIntStateOf(0); private set
    var score by mutableIntStateOf(0); private set
    var lives by mutableIntStateOf(3); private set
    var level by mutableIntStateOf(1); private set
    var over by mutableStateOf(false); private set

    // 5 rows × 9 cols, alive flag
    val bricks = BooleanArray(45) { true }

    // dynamic
    var ballX = 0f; var ballY = 0f
    private var vx = 0f; private var vy = 0f
    var paddleX = 0f
    var pointerX: Float? = null
    var leftHeld = false; var rightHeld = false
    var launched = false; private set
    private var launchIn = 0.9f

    // geometry, recomputed on resize
    var ballR = 6f; var paddleW = 80f; var paddleH = 10f
    var brickH = 16f; var gap = 4f; var top = 44f; var side = 12f

    fun paddleY(): Float = h - 26f * dp
    /**
     * Nine bricks fill the width between two side margins, with 8 gaps between them. For example,
     * w=400, side=12 and gap=4 give (400-24-32)/9 ≈ 38.2.
     */
    fun brickWidth(): Float = ((w - 2 * side - 8 * gap) / 9).coerceAtLeast(1f)

    /**
     * Speed is in pixels per second and scales with height. For example, h=1000 gives 850 at level
     * 1 and 986 at level 3.
     */
    private fun speed(): Float = h * 0.85f * (1f + 0.08f * (level - 1))

    fun resize(width: Float, height: Float, density: Float) {
        w = width; h = height; dp = density
        ballR = 6f * dp; paddleH = 10f * dp; brickH = 16f * dp
        gap = 4f * dp; top = 44f * dp; side = 12f * dp
        // The paddle is 18% of the width, but never narrower than 64 dp.
        paddleW = (w * 0.18f).coerceAtLeast(64f * dp)
        if (!launched) {
            // A paddleX of 0 counts as not yet placed, so the paddle is centred.
            if (paddleX == 0f) paddleX = w / 2f
            placeOnPaddle()
        }
        // The upper bound is raised to at least the lower bound so that coerceIn does not throw
        // when the view is narrower than the paddle.
        paddleX = paddleX.coerceIn(paddleW / 2, (w - paddleW / 2).coerceAtLeast(paddleW / 2))
        frame++
    }

    private fun placeOnPaddle() {
        ballX = paddleX; ballY = paddleY() - ballR - 1f; vx = 0f; vy = 0f; launched = false; launchIn = 0.9f
    }

    private fun launch() {
        val s = speed()
        // frame%7 runs from 0 to 6, so the tilt runs from -0.42 to 0.42 radians off vertical. The
        // speed magnitude stays s.
        val wob = ((frame % 7) - 3) * 0.14f
        vx = s * sin(wob); vy = -s * cos(wob); launched = true
    }

    fun onPress() {
        if (over) { restart(); return }
        if (!launched) launch()
    }

    private fun restart() {
        score = 0; lives = 3; level = 1; over = false
        bricks.fill(true); placeOnPaddle(); frame++
    }

    fun step(dt: Float) {
        if (w <= 0 || h <= 0 || over) return
        val px = pointerX
        // A pointer sets the paddle position directly. Held keys clear the pointer so that it does
        // not override key movement on the next step.
        if (px != null) paddleX = px
        // Held keys move the paddle 1.1 widths per second.
        val spd = w * 1.1f * dt
        if (leftHeld) { paddleX -= spd; pointerX = null }
        if (rightHeld) { paddleX += spd; pointerX = null }
        paddleX = paddleX.coerceIn(paddleW / 2, (w - paddleW / 2).coerceAtLeast(paddleW / 2))

        if (!launched) {
            ballX = paddleX; ballY = paddleY() - ballR - 1f
            launchIn -= dt
            // auto-launch after the delay unless a press launched it first
            if (launchIn <= 0f) launch()
            frame++
            return
        }
        ballX += vx * dt; ballY += vy * dt
        // The ball bounces off the left, right and top edges but not the bottom.
        if (ballX - ballR < 0f) { ballX = ballR; vx = abs(vx) }
        if (ballX + ballR > w) { ballX = w - ballR; vx = -abs(vx) }
        if (ballY - ballR < 0f) { ballY = ballR; vy = abs(vy) }

        // paddle
        val py = paddleY()
        // The check only runs while the ball moves down, so a ball that just bounced up is not
        // caught again.
        if (vy > 0f && ballY + ballR >= py && ballY - ballR <= py + paddleH &&
            abs(ballX - paddleX) <= paddleW / 2 + ballR
        ) {
            // rel is -1 at the left end of the paddle and 1 at the right end. A right-edge hit
            // gives 1.05 radians, about 60° off vertical.
            val rel = ((ballX - paddleX) / (paddleW / 2)).coerceIn(-1f, 1f)
            val angle = rel * 1.05f
            val s = speed(); vx = s * sin(angle); vy = -s * cos(angle)
            ballY = py - ballR
        }

        // A life is lost only once the whole ball is below the bottom edge.
        if (ballY - ballR > h) {
            lives--
            if (lives <= 0) { lives = 0; over = true } else placeOnPaddle()
            frame++; return
        }

        val bw = brickWidth()
        var bounced = false
        // At most one brick breaks per step, because the first hit leaves both loops.
        for (r in 0 until 5) {
            for (c in 0 until 9) {
                val i = r * 9 + c
                if (!bricks[i]) continue
                val bx = side + c * (bw + gap)
                val by = top + r * (brickH + gap)
                val cx = ballX.coerceIn(bx, bx + bw); val cy = ballY.coerceIn(by, by + brickH)
                val dx = ballX - cx; val dy = ballY - cy
                if (dx * dx + dy * dy <= ballR * ballR) {
                    bricks[i] = false; score += 10 * level
                    // The ball reflects on the axis where it sits further from the brick's nearest
                    // point. If the centre is inside the brick, dx and dy are both 0, so vy flips.
                    if (abs(dx) > abs(dy)) vx = -vx else vy = -vy
                    bounced = true; break
                }
            }
            if (bounced) break
        }

        // Clearing every brick starts the next level, and the next launch is faster.
        if (bricks.all { !it }) {
            level++; bricks.fill(true); placeOnPaddle()
        }
        frame++
    }
}
