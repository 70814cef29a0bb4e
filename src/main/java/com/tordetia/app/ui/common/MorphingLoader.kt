/*
 * Draws a small loading indicator on a Canvas. When the reduced‑motion composition local is true
 * it draws one static filled circle. Otherwise an infinite transition sweeps a float from 0 to 4
 * every 2400 ms: its integer part picks the shape and its fraction scales, fades and morphs that
 * shape. Triangles and pentagons come from polygonPath, which spaces vertices evenly on a circle.
 */
package com.tordetia.app.ui.common

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Morphing shape‑shifter loader: square -> triangle -> pentagon -> circle,
 * cycling infinitely.
 * Honors Reduced Motion by collapsing to a static circle.
 */
@Composable
fun MorphingLoader(
  modifier: Modifier = Modifier,
  diameter: Dp = 16.dp,
  color: Color = MaterialTheme.colorScheme.primary,
) {
  val reduced = LocalReducedMotion.current
  if (reduced) {
    Canvas(modifier.size(diameter)) {
      drawCircle(color, radius = size.minDimension / 2f)
    }
    // Returning here means no infinite transition is created while motion is reduced.
    return
  }

  val transition = rememberInfiniteTransition(label = "morph")
  // stage in [0,4): 0 square, 1 triangle, 2 pentagon, 3 circle
  val t = transition.animateFloat(
    initialValue = 0f, targetValue = 4f,
    animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing), RepeatMode.Restart),
    label = "morphT"
  )

  Canvas(modifier.size(diameter)) {
    val s = size.minDimension
    val cx = size.width / 2f
    val cy = size.height / 2f
    // For example, t = 2.3 gives stage 2 (pentagon) and frac 0.3. The clamp keeps a value of
    // exactly 4 on stage 3.
    val stage = t.value.toInt().coerceIn(0, 3)
    val frac = (t.value - stage).coerceIn(0f, 1f)
    // scale pop in 82% -> 100% at each stop
    val pop = 0.82f + 0.18f * frac
    // Fades in over the first 12% of each stage and out over the last 12%. For example, frac 0.06
    // gives 0.5, and mid‑stage gives 1.
    val alpha = (frac / 0.12f).coerceIn(0f, 1f) * ((1f - frac) / 0.12f).coerceIn(0f, 1f)
    // The 0.15 floor keeps the shape faintly visible at stage boundaries, where alpha would be 0.
    val paint = color.copy(alpha = alpha.coerceAtLeast(0.15f))

    when (stage) {
      0 -> { // square
        // A corner radius of s/2 at frac 0 draws a circle, which sharpens into a square by frac 1.
        drawRoundRect(color = paint, topLeft = androidx.compose.ui.geometry.Offset(cx - s / 2f, cy - s / 2f),
          size = androidx.compose.ui.geometry.Size(s, s), cornerRadius = androidx.compose.ui.geometry.CornerRadius(s / 2f * (1f - frac)))
      }
      // A start angle of −π/2 puts the first vertex straight above the centre, because y grows
      // downward.
      1 -> drawPath(polygonPath(3, cx, cy, s / 2f * pop, -PI.toFloat() / 2f), paint)   // triangle
      2 -> drawPath(polygonPath(5, cx, cy, s / 2f * pop, -PI.toFloat() / 2f), paint)   // pentagon
      else -> { // back to circle
        val r = s / 2f * frac
        // In the first half the pentagon shrinks from full size to 82% (frac 0.5 gives 1 − 0.18).
        // In the second half a circle grows from s/4 to s/2.
        if (frac < 0.5f) drawPath(polygonPath(5, cx, cy, s / 2f * (1f - 0.18f * frac * 2), -PI.toFloat() / 2f), paint)
        else drawCircle(color = paint, radius = r, center = androidx.compose.ui.geometry.Offset(cx, cy))
      }
    }
  }
}

// startAngle is in radians
private fun polygonPath(sides: Int, cx: Float, cy: Float, radius: Float, startAngle: Float): Path {
  val path = Path()
  for (i in 0 until sides) {
    // With 5 sides, vertex 1 sits 2π/5 (72°) past startAngle.
    val a = startAngle + (2 * PI).toFloat() * i / sides
    val x = cx + radius * cos(a)
    val y = cy + radius * sin(a)
    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
  }
  path.close()
  return path
}
