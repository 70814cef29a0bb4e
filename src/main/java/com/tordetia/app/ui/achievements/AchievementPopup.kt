/*
 * Shows an achievement unlock as a top-centred overlay driven by an AchievementNotifier. The
 * overlay reads the notifier's current achievement and dismissal count, and keeps the last pair so
 * the pill stays drawn while it slides out. It builds fresh animation state for each pair, and a
 * LaunchedEffect hands that state to runAchievementEffects. That function moves the scale, wiggle
 * and expanded values, which the pill's graphics layer and inner visibility read. Flipping
 * expanded also rekeys and activates a confetti canvas, whose pieces follow a simple ballistic
 * path timed by frame callbacks.
 */
package com.tordetia.app.ui.achievements

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.tordetia.app.platform.PreferenceStores
import com.tordetia.app.ui.theme.LocalTordetiaSemanticColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.Toolkit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

/**
 * Created on first access by asking PreferenceStores for the store under that name; later reads
 * return the same instance.
 */
internal val achSeenStore: DataStore<Preferences> by lazy { PreferenceStores.get("tordetia_ach_seen") }

/**
 * In-app achievement pop-up: a primary-coloured pill docked at the top that scales in, wiggles,
 * then expands to show the achievement details together with a burst of confetti.
 */
@Composable
fun AchievementPopupOverlay(notifier: AchievementNotifier) {
    val a = notifier.current
    // The last shown achievement and its dismissal count stay composed through the exit transition.
    val lastShown = remember { mutableStateOf(a to notifier.dismissals) }
    // Assigned during composition, so the pair only moves forward while an achievement is current.
    // When current turns null, the previous pair remains for the exit transition to draw.
    if (a != null) lastShown.value = a to notifier.dismissals
    Box(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(
            visible = a != null,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = fadeIn(animationSpec = tween(durationMillis = 200)),
            exit = slideOutVertically(tween(durationMillis = 360)) { -it } +
                fadeOut(animationSpec = tween(durationMillis = 330)),
        ) {
            // Reads lastShown rather than a, because a is already null while the exit transition
            // plays; the return below only fires if nothing has ever been shown.
            val (shown, shownDismissals) = lastShown.value
            val achievement = shown ?: return@AnimatedVisibility
            // Keying by dismissal count as well as id means the same achievement shown twice, say
            // at dismissals 3 and then 4, gets new Animatables and a restarted timeline instead of
            // reusing the finished ones.
            val timelineKey = achievement.id to shownDismissals
            val semantic = LocalTordetiaSemanticColors.current
            val expanded = remember(timelineKey) { mutableStateOf(value = false) }
            // Scale starts at 0, so the pill is invisible until the effect animates it up.
            val circleScale = remember(timelineKey) { Animatable(0f) }
            val wiggle = remember(timelineKey) { Animatable(0f) }
            // The full sequence (runAchievementEffects): scale in, ting, wiggle, reveal the details
            // and the confetti, hold 2.5 s, then dismiss so the next queued unlock shows.
            LaunchedEffect(timelineKey) {
                runAchievementEffects(circleScale, notifier, wiggle, expanded)
            }
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                // The key changes when expanded flips to true, so the particles are
                // re-randomised and progress restarts at the moment the details expand. Before
                // that, active is false and nothing is drawn.
                ConfettiBurst(key = achievement.id + "-" + expanded.value.toString(), active = expanded.value)
                // The 58 dp badge plus 10 dp padding on each side makes the collapsed pill 78 by
                // 78 dp, so the 50 percent corners turn it into a circle; once the details appear
                // it becomes a rounded bar. animateContentSize sits after the padding, so width
                // changes from the inner visibility animate instead of jumping.
                Row(
                modifier = Modifier
                    .padding(top = 30.dp)
                    .graphicsLayer {
                        scaleX = circleScale.value
                        scaleY = circleScale.value
                        // rotationZ is in degrees, so the wiggle tilts the pill by up to 9
                        // degrees each way.
                        rotationZ = wiggle.value
                        // cameraDistance is in pixels, so scaling by density keeps the perspective
                        // the same on every screen density.
                        cameraDistance = 12f * density
                    }
                    .clip(RoundedCornerShape(percent = 50))
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(horizontal = 10.dp, vertical = 10.dp)
                    .animateContentSize(animationSpec = tween(durationMillis = 380, easing = FastOutSlowInEasing)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Box(
                    modifier = Modifier
                        .size(58.dp)
                        .clip(CircleShape)
                        .background(semantic.success),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(text = achievement.icon, style = MaterialTheme.typography.headlineSmall)
                }
                AnimatedVisibility(
                    visible = expanded.value,
                    enter = expandHorizontally(animationSpec = tween(durationMillis = 320, easing = FastOutSlowInEasing)) +
                        fadeIn(animationSpec = tween(durationMillis = 280)),
                    exit = shrinkHorizontally() + fadeOut(),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Spacer(Modifier.width(14.dp))
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            Text(
                                text = "Achievement unlocked",
                                color = semantic.successContainer,
                                style = MaterialTheme.typography.labelMedium,
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                text = achievement.title,
                                color = MaterialTheme.colorScheme.onPrimary,
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.titleMedium,
                            )
                            // Kept to one line so a long description does not change the pill's
                            // height.
                            Text(
                                text = achievement.description,
                                color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.7f),
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        Spacer(Modifier.width(6.dp))
                    }
                }
            }
            }
        }
    }
}

/**
 * Forwards to animateTo, so the curve comes entirely from spec; it suspends until the animation
 * finishes or is cancelled.
 */
internal suspend fun Animatable<Float, AnimationVector1D>.springTo(target: Float, spec: AnimationSpec<Float>) {
    animateTo(targetValue = target, animationSpec = spec)
}

internal fun vibrateThrice() {
    // Intentionally a no-op.
}

/**
 * Runs the toolkit beep on Dispatchers.Default inside runCatching, so a toolkit that cannot beep
 * yields a failed Result instead of throwing into the caller.
 */
internal suspend fun playTing(): Result<Unit> = withContext(Dispatchers.Default) {
    runCatching {
        Toolkit.getDefaultToolkit().beep()
    }
}

@Composable
private fun ConfettiBurst(key: String, active: Boolean) {
    val palette = LocalTordetiaSemanticColors.current.celebration
    // Progress from 0 to 1, remembered per key, so a new key starts back at 0.
    val p = remember(key) { mutableFloatStateOf(value = 0f) }
    androidx.compose.runtime.LaunchedEffect(key, active) {
        // While inactive the effect ends at once and leaves p untouched; a later change of active
        // or key relaunches it.
        if (!active) return@LaunchedEffect
        p.floatValue = 0f
        val start = System.nanoTime()
        // Progress runs from 0 to 1 over 1.9 seconds of wall-clock time.
        while (p.floatValue < 1f) {
            // Each pass waits for one frame. The loop stops on the first frame at or past the end,
            // or at this wait if the effect is cancelled.
            withFrameMillisCompat { _ ->
                p.floatValue = (System.nanoTime() - start) / 1.9e9f
            }
        }
    }
    // The 56 pieces are drawn once per key and palette. Angles are -π/2 plus or minus 1.1 radians,
    // so with y pointing down every piece starts upward, within about 63 degrees of vertical.
    // Speed is 9 to 24, spin is -450 to 450, and size is 9 to 20 px. The palette must be
    // non-empty, since Random.nextInt(0) throws.
    val parts = remember(key, palette) {
        List(56) {
            ConfettiParticle(
                angle = -PI.toFloat() / 2f + (Random.nextFloat() * 2.2f) - 1.1f,
                speed = 9f + Random.nextFloat() * 15f,
                spin = Random.nextFloat() * 900f - 450f,
                size = 9f + Random.nextFloat() * 11f,
                color = palette[Random.nextInt(palette.size)],
            )
        }
    }
    // Keeps the Canvas composed while active or mid-burst. After the burst p stays at 1, and the
    // draw block returns without drawing.
    if (active || (p.floatValue > 0f && p.floatValue < 1f)) {
        Canvas(Modifier.fillMaxSize()) {
            if (p.floatValue <= 0f || p.floatValue >= 1f) return@Canvas
            // The launch point is the horizontal centre, 9 percent of the height down.
            val w = size.width / 2f
            val h = size.height * 0.09f
            // t is elapsed seconds. Horizontal speed is speed·16 px/s, vertical speed·26, and
            // 450·t² is a constant downward pull of 900 px/s². For example, straight up at speed
            // 15 gives vy = -390: the piece peaks at t ≈ 0.43 s about 84 px above h and is back at
            // h at t ≈ 0.87 s.
            val t = p.floatValue * 1.9f
            for (part in parts) {
                val vx = cos(part.angle) * part.speed * 16f
                val vy = sin(part.angle) * part.speed * 26f
                val px = w + vx * t
                val py = h + vy * t + 450f * t * t
                // A piece's widest reach is its half-diagonal plus half the stroke, at most about
                // 16 px for size 20. The 40 px margin therefore drops a piece only once it is
                // fully out of view.
                if (py >= size.height + 40f) continue
                // Rotation in degrees grows with progress; spin 450 reaches 2700 degrees, or 7.5
                // turns, by the end.
                val rot = part.spin * p.floatValue * 6f
                val cosR = cos(Math.toRadians(rot.toDouble())).toFloat()
                val sinR = sin(Math.toRadians(rot.toDouble())).toFloat()
                val hw = part.size / 2f
                // These are the corners of a size by size/2 rectangle centred on (px, py), each
                // rotated by rot using x' = x·cos − y·sin and y' = x·sin + y·cos.
                val corner = listOf(
                    Offset(px + (-hw) * cosR - (-hw / 2f) * sinR, py + (-hw) * sinR + (-hw / 2f) * cosR),
                    Offset(px + hw * cosR - (-hw / 2f) * sinR, py + hw * sinR + (-hw / 2f) * cosR),
                    Offset(px + hw * cosR - (hw / 2f) * sinR, py + hw * sinR + (hw / 2f) * cosR),
                    Offset(px + (-hw) * cosR - (hw / 2f) * sinR, py + (-hw) * sinR + (hw / 2f) * cosR),
                )
                // Only the outline is stroked, but the stroke is size/2 wide. For a 12 px piece
                // the rectangle is 12 by 6, and the 6 px top and bottom strokes each reach 3 px
                // inward, which covers the interior.
                drawLine(part.color, corner[0], corner[1], strokeWidth = part.size / 2f)
                drawLine(part.color, corner[1], corner[2], strokeWidth = part.size / 2f)
                drawLine(part.color, corner[2], corner[3], strokeWidth = part.size / 2f)
                drawLine(part.color, corner[3], corner[0], strokeWidth = part.size / 2f)
            }
        }
    }
}

// Waits for the next frame and hands its time in milliseconds to the block.
private suspend fun withFrameMillisCompat(block: (Long) -> Unit) {
    withFrameMillis { block(it) }
}
