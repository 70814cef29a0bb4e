/*
 * Draws three onboarding pictures on a Compose Canvas, picking one by the IllustrationKind value.
 * Positions are fractions of the canvas width and height, so a picture stretches with the canvas
 * shape. Corner radii, stroke widths and circle radii scale with the shorter side instead. Each
 * color comes from the MaterialTheme color scheme, which is read once in the composable and passed
 * to each private draw function. Shapes are drawn in call order, so later shapes paint over
 * earlier ones; two small helpers draw the rounded text lines and the four-pointed stars.
 */
package com.tordetia.app.ui.onboarding

import androidx.compose.foundation.Canvas
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** Draws the illustration for [kind] in the current theme's colors. */
@Composable
fun OnboardingIllustration(kind: IllustrationKind, modifier: Modifier = Modifier) {
    // The scheme is read here, in composable scope, and captured, because the Canvas draw lambda
    // is not composable and cannot read the theme itself.
    val scheme = MaterialTheme.colorScheme
    Canvas(modifier = modifier) {
        when (kind) {
            IllustrationKind.ORGANIZE -> drawOrganize(this, scheme)
            IllustrationKind.LINK -> drawLink(this, scheme)
            IllustrationKind.WRITE -> drawWrite(this, scheme)
        }
    }
}

/** Two side cards behind a front card holding a chip and text lines. */
private fun drawOrganize(scope: DrawScope, scheme: ColorScheme) {
    val w = scope.size.width
    val h = scope.size.height
    // For a 300 by 200 canvas, minDimension is 200, so corners are 14 px and strokes 7 px.
    val radius = CornerRadius(scope.size.minDimension * 0.07f, scope.size.minDimension * 0.07f)
    val stroke = scope.size.minDimension * 0.035f

    // Two cards behind the front card, one on each side.
    scope.drawRoundRect(
        color = scheme.secondaryContainer,
        topLeft = Offset(w * 0.08f, h * 0.30f),
        size = Size(w * 0.30f, h * 0.50f),
        cornerRadius = radius,
    )
    // The right card spans 0.62 to 0.92 of the width, mirroring the left card's 0.08 to 0.38 about
    // the center.
    scope.drawRoundRect(
        color = scheme.primaryContainer,
        topLeft = Offset(w * 0.62f, h * 0.30f),
        size = Size(w * 0.30f, h * 0.50f),
        cornerRadius = radius,
    )

    // A short line on each side card.
    scope.drawLine(
        color = scheme.secondary,
        start = Offset(w * 0.13f, h * 0.48f),
        end = Offset(w * 0.26f, h * 0.48f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    scope.drawLine(
        color = scheme.primary,
        start = Offset(w * 0.74f, h * 0.48f),
        end = Offset(w * 0.87f, h * 0.48f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )

    // The front card, in the center.
    val cardLeft = w * 0.31f
    // The front card spans 0.31 to 0.69 of the width, centered on 0.5. It is drawn after the side
    // cards, so it covers their inner edges at 0.38 and 0.62.
    val cardTop = h * 0.16f
    val cardW = w * 0.38f
    val cardH = h * 0.68f
    scope.drawRoundRect(
        color = scheme.surface,
        topLeft = Offset(cardLeft, cardTop),
        size = Size(cardW, cardH),
        cornerRadius = radius,
    )
    // The outline goes over the fill on the same rect, so the fill cannot hide its inner half. The
    // chip drawn next spans 0.115 to 0.165 of the height, so it straddles the card's top edge at
    // 0.16.
    scope.drawRoundRect(
        color = scheme.outline,
        topLeft = Offset(cardLeft, cardTop),
        size = Size(cardW, cardH),
        cornerRadius = radius,
        style = Stroke(width = scope.size.minDimension * 0.012f),
    )

    // A chip on top, a text line with a dot, and two muted lines.
    scope.drawRoundRect(
        color = scheme.primary,
        topLeft = Offset(w * 0.35f, h * 0.115f),
        size = Size(w * 0.10f, h * 0.05f),
        cornerRadius = CornerRadius(scope.size.minDimension * 0.025f),
    )
    scope.drawLine(
        color = scheme.primary,
        start = Offset(w * 0.36f, h * 0.40f),
        end = Offset(w * 0.60f, h * 0.40f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    // The dot's center at 0.645 sits just past the line's end at 0.60, leaving a small gap after
    // the round cap.
    scope.drawCircle(
        color = scheme.tertiary,
        radius = scope.size.minDimension * 0.028f,
        center = Offset(w * 0.645f, h * 0.40f),
    )
    // The three body lines are spaced 0.13 of the height apart, at 0.40, 0.53 and 0.66.
    scope.drawLine(
        color = scheme.outline,
        start = Offset(w * 0.36f, h * 0.53f),
        end = Offset(w * 0.64f, h * 0.53f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    scope.drawLine(
        color = scheme.outline,
        start = Offset(w * 0.36f, h * 0.66f),
        end = Offset(w * 0.56f, h * 0.66f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}

/** Two nodes joined by a bezier curve with a badge on the curve. */
private fun drawLink(scope: DrawScope, scheme: ColorScheme) {
    val w = scope.size.width
    val h = scope.size.height
    // The node radius scales with the shorter side, so nodes keep a steady size when the canvas is
    // wide.
    val nodeR = scope.size.minDimension * 0.17f
    val left = Offset(w * 0.2f, h * 0.56f)
    val right = Offset(w * 0.8f, h * 0.56f)

    // The curve, arching up between the two nodes.
    val path = Path().apply {
        moveTo(left.x, left.y)
        // Both control points sit at 0.08 of the height. At t = 0.5 the curve reaches y =
        // 0.125*0.56 + 0.375*0.08 + 0.375*0.08 + 0.125*0.56 = 0.20, at x = 0.5.
        cubicTo(w * 0.36f, h * 0.08f, w * 0.64f, h * 0.08f, right.x, right.y)
    }
    // The curve is drawn before the nodes, so the node circles cover its ends at their centers.
    scope.drawPath(
        path = path,
        color = scheme.primary,
        style = Stroke(width = scope.size.minDimension * 0.045f, cap = StrokeCap.Round),
    )

    // Two nodes, each a filled circle with a smaller inner dot.
    scope.drawCircle(scheme.primaryContainer, nodeR, left)
    scope.drawCircle(scheme.primary, nodeR * 0.32f, left)
    scope.drawCircle(scheme.secondaryContainer, nodeR, right)
    scope.drawCircle(scheme.secondary, nodeR * 0.32f, right)

    // A badge sitting on the curve.
    val badge = Offset(w * 0.5f, h * 0.235f)
    // The badge center at 0.235 lies just below the curve's apex at 0.20, so the badge sits over
    // the curve.
    scope.drawCircle(scheme.tertiary, scope.size.minDimension * 0.085f, badge)
    scope.drawCircle(scheme.surface, scope.size.minDimension * 0.03f, badge)
}

/** A page with text lines, a highlight, sparkles and a pointer arrow. */
private fun drawWrite(scope: DrawScope, scheme: ColorScheme) {
    val w = scope.size.width
    val h = scope.size.height
    val stroke = scope.size.minDimension * 0.035f

    // The paper.
    val paperLeft = w * 0.10f
    // The paper spans 0.10 to 0.62 of the width and 0.08 to 0.92 of the height.
    val paperTop = h * 0.08f
    val paperW = w * 0.52f
    val paperH = h * 0.84f
    val paperRadius = CornerRadius(scope.size.minDimension * 0.06f, scope.size.minDimension * 0.06f)
    scope.drawRoundRect(
        color = scheme.surface,
        topLeft = Offset(paperLeft, paperTop),
        size = Size(paperW, paperH),
        cornerRadius = paperRadius,
    )
    scope.drawRoundRect(
        color = scheme.outline,
        topLeft = Offset(paperLeft, paperTop),
        size = Size(paperW, paperH),
        cornerRadius = paperRadius,
        style = Stroke(width = scope.size.minDimension * 0.012f),
    )

    // A highlight pill behind one line, then text lines of varying length.
    scope.drawRoundRect(
        color = scheme.secondaryContainer,
        topLeft = Offset(w * 0.15f, h * 0.42f),
        size = Size(w * 0.42f, h * 0.13f),
        cornerRadius = CornerRadius(scope.size.minDimension * 0.065f),
    )
    // The third argument after x is the end x, not a length. The third line, at 0.485, is centered
    // in the highlight pill spanning 0.42 to 0.55 of the height.
    drawTextLine(scope, scheme.primary, w * 0.17f, h * 0.24f, w * 0.55f, stroke)
    drawTextLine(scope, scheme.outline, w * 0.17f, h * 0.355f, w * 0.45f, stroke)
    drawTextLine(scope, scheme.primary, w * 0.17f, h * 0.485f, w * 0.53f, stroke)
    drawTextLine(scope, scheme.outline, w * 0.17f, h * 0.625f, w * 0.38f, stroke)
    drawTextLine(scope, scheme.outline, w * 0.17f, h * 0.76f, w * 0.48f, stroke)

    // Sparkles and a dot beside the page.
    drawSparkle(scope, scheme.tertiary, w * 0.76f, h * 0.24f, scope.size.minDimension * 0.10f)
    // Both sparkles and the dot lie to the right of the paper's edge at 0.62.
    drawSparkle(scope, scheme.tertiary, w * 0.87f, h * 0.45f, scope.size.minDimension * 0.062f)
    scope.drawCircle(
        color = scheme.tertiary,
        radius = scope.size.minDimension * 0.024f,
        center = Offset(w * 0.83f, h * 0.66f),
    )

    // A pointer arrow, outlined in the surface color and filled with primary.
    val cursorX = w * 0.585f
    val cursorY = h * 0.565f
    // Path coordinates use a 200-unit grid scaled by s. With minDimension 400, s is 2, and the
    // arrow's 27 by 48 units become 54 by 96 px.
    val s = scope.size.minDimension / 200f
    val cursor = Path().apply {
        // The path starts at the tip and runs down the left edge. It cuts in and out around the
        // tail, then returns to the shoulder, and close() joins it back to the tip.
        moveTo(cursorX + 2 * s, cursorY)
        lineTo(cursorX + 2 * s, cursorY + 44 * s)
        lineTo(cursorX + 12 * s, cursorY + 35 * s)
        lineTo(cursorX + 17 * s, cursorY + 48 * s)
        lineTo(cursorX + 22 * s, cursorY + 45 * s)
        lineTo(cursorX + 17 * s, cursorY + 33 * s)
        lineTo(cursorX + 27 * s, cursorY + 33 * s)
        close()
    }
    // The stroke is drawn first and the fill second. The fill hides the stroke's inner half,
    // leaving an outer border of 1.5 units that sets the arrow apart from the paper it overlaps.
    scope.drawPath(cursor, scheme.surface, style = Stroke(width = 3f * s))
    scope.drawPath(cursor, scheme.primary)
}

private fun drawTextLine(
    scope: DrawScope,
    color: Color,
    x: Float,
    y: Float,
    endX: Float,
    strokeWidth: Float,
) {
    scope.drawLine(color, Offset(x, y), Offset(endX, y), strokeWidth, StrokeCap.Round)
}

/** A four-pointed star centered at ([cx], [cy]) with tip radius [r]. */
private fun drawSparkle(
    scope: DrawScope,
    color: Color,
    cx: Float,
    cy: Float,
    r: Float,
) {
    // The eight vertices alternate between the four tips and four inner corners at (±pinch,
    // ±pinch). With r = 20, pinch is 4.4, which makes the arms narrow.
    val pinch = r * 0.22f
    val path = Path().apply {
        moveTo(cx, cy - r)
        lineTo(cx + pinch, cy - pinch)
        lineTo(cx + r, cy)
        lineTo(cx + pinch, cy + pinch)
        lineTo(cx, cy + r)
        lineTo(cx - pinch, cy + pinch)
        lineTo(cx - r, cy)
        lineTo(cx - pinch, cy - pinch)
        close()
    }
    scope.drawPath(path, color)
}
