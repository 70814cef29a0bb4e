/*
 * Draws paper-styled Compose pieces: a sheet with stacked sheets behind it and optional ruled
 * lines and margin, plus a bookmark ribbon, a subject bar, a circular stamp, an animated ink
 * underline and a self-drawing check. Colors are read from LocalPaperColors during composition and
 * then used inside the draw lambdas. rememberUnderlineReveal produces the 0..1 value that
 * inkUnderline and InkDash consume, so the animation lives in the caller and the modifier only
 * draws. DrawnCheck keeps its own Animatable and trims a single path with PathMeasure on every
 * draw.
 */
package com.tordetia.app.ui.paper

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.tordetia.app.ui.common.LocalReducedMotion
import com.tordetia.app.ui.common.motionDuration
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.TordetiaEase

/**
 * PaperSheet – a sheet of paper: paper fill, a hairline border and
 * [layers] offset sheets drawn behind it.
 *
 * @param ruled draws ruled lines from [ruleTop] in steps of [ruleSpacing].
 * @param margin draws a vertical margin line at [marginAt].
 */
@Composable
fun PaperSheet(
    modifier: Modifier = Modifier,
    layers: Int = 0,
    ruled: Boolean = false,
    ruleTop: Dp = 40.dp,
    ruleSpacing: Dp = 28.dp,
    margin: Boolean = false,
    marginAt: Dp = 44.dp,
    shape: Shape = MaterialTheme.shapes.large,
    padding: Dp = 20.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    val paper = LocalPaperColors.current
    val offset = 3.dp
    Box(
        modifier
            // the sheets behind, shifted down-right
            .drawBehind {
                val d = offset.toPx()
                // Every back sheet uses one outline shrunk by d*layers on both axes and shifted by
                // d*(layers-i). The farthest sheet (i=0) is painted first, so nearer ones cover
                // it. With layers=2 and d=3px, sheets sit at +6px and +3px, each 6px narrower and
                // shorter than the box.
                repeat(layers) { i ->
                    val o = shape.createOutline(
                        Size(size.width - d * layers, size.height - d * layers),
                        layoutDirection,
                        this,
                    )
                    translate(d * (layers - i), d * (layers - i)) {
                        drawSheetOutline(o, paper.paperEdge, paper.paperLine)
                    }
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The end and bottom padding shrink the front sheet to the back sheets' size, so with
        // layers=2 it sits at +0px, matching the stagger above. Because drawBehind follows
        // background and border, rules and margin paint over the fill and border but under the
        // content. The final padding comes after drawBehind, so the rules span the whole sheet
        // rather than only the inset content area.
        Column(
            Modifier
                .padding(end = offset * layers, bottom = offset * layers)
                .paperLift(0f, shape)
                .clip(shape)
                .background(paper.paper)
                .border(1.dp, paper.paperLine, shape)
                .drawBehind {
                    // The last argument gives the rules a lower limit 6dp above the sheet's bottom
                    // edge.
                    if (ruled) {
                        drawRules(
                            paper.rule,
                            ruleSpacing.toPx(),
                            ruleTop.toPx(),
                            size.height - 6.dp.toPx(),
                        )
                    }
                    if (margin) {
                        // The margin line runs the full sheet height at marginAt from the left
                        // edge, independent of the inner padding.
                        val x = marginAt.toPx()
                        drawLine(
                            paper.margin,
                            Offset(x, 0f),
                            Offset(x, size.height),
                            strokeWidth = 1.dp.toPx(),
                        )
                    }
                }
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            content = content,
        )
    }
}

/**
 * Fills the outline, then strokes it with a 1dp line, matching each Outline kind. A rounded
 * outline is drawn with its top-left radius on every corner.
 */
private fun DrawScope.drawSheetOutline(outline: Outline, fill: Color, line: Color) {
    when (outline) {
        is Outline.Rounded -> {
            val rr = outline.roundRect
            drawRoundRect(
                fill, Offset(rr.left, rr.top), Size(rr.width, rr.height),
                rr.topLeftCornerRadius,
            )
            drawRoundRect(
                line, Offset(rr.left, rr.top), Size(rr.width, rr.height),
                rr.topLeftCornerRadius, style = Stroke(1.dp.toPx()),
            )
        }
        is Outline.Rectangle -> {
            drawRect(fill, outline.rect.topLeft, outline.rect.size)
            drawRect(
                line, outline.rect.topLeft, outline.rect.size,
                style = Stroke(1.dp.toPx()),
            )
        }
        is Outline.Generic -> {
            drawPath(outline.path, fill)
            drawPath(outline.path, line, style = Stroke(1.dp.toPx()))
        }
    }
}

/**
 * The ribbon: a thin bookmark tab with a notched end and a hairline
 * along its right edge. [lift] extends it by up to 4dp.
 */
@Composable
fun BookmarkRibbon(
    color: Color,
    modifier: Modifier = Modifier,
    width: Dp = 14.dp,
    length: Dp = 34.dp,
    /** 0 = resting, 1 = extended by 4dp. */
    lift: Float = 0f,
) {
    // The canvas is always length+4dp tall, so a fully lifted ribbon still fits. For example,
    // length 34dp with lift 0.5 gives hung = 36dp.
    Canvas(modifier.size(width, length + 4.dp)) {
        val hung = length.toPx() + 4.dp.toPx() * lift
        val notch = 6.dp.toPx()
        // The hairline stops notch pixels above the hung length.
        drawPath(ribbonPath(Offset.Zero, size.width, hung, notch), color)
        // hairline along the ribbon's right edge
        drawLine(
            Color.Black.copy(alpha = 0.12f),
            Offset(size.width, 0f),
            Offset(size.width, hung - notch),
            strokeWidth = 1.dp.toPx(),
        )
    }
}

/**
 * The subject marker: a thin rounded bar in the subject's color.
 */
@Composable
fun SubjectMarker(
    color: Color,
    modifier: Modifier = Modifier,
    height: Dp = 22.dp,
) {
    // CircleShape on a 5dp-wide box rounds both short ends fully, giving a pill.
    Box(
        modifier
            .size(5.dp, height)
            .background(color, CircleShape)
    )
}

/**
 * A rubber stamp: a circle carrying a value on one line and a caption
 * on a second ("0.847 / MATCH"), tilted by [tilt] degrees.
 */
@Composable
fun Stamp(
    value: String,
    caption: String,
    color: Color,
    container: Color,
    modifier: Modifier = Modifier,
    size: Dp = 72.dp,
    tilt: Float = -6f,
    description: String? = null,
) {
    // With a description, clearAndSetSemantics replaces the two Text children's semantics, so
    // accessibility services read only that string. Otherwise both texts are exposed. The rotation
    // layer precedes clip, background, border and drawing, so the circle, ring and text all tilt
    // together.
    Box(
        modifier
            .then(
                if (description != null)
                    Modifier.clearAndSetSemantics { contentDescription = description }
                else Modifier
            )
            .size(size)
            .graphicsLayer { rotationZ = tilt }
            .clip(CircleShape)
            .background(container)
            .border(2.dp, color, CircleShape)
            .drawBehind {
                val inset = 5.dp.toPx()
                // The inner ring sits 5dp inside the edge: at 72dp the radius is 36-5 = 31dp, at
                // half the stamp color's alpha.
                drawCircle(
                    color.copy(alpha = 0.5f),
                    radius = this.size.minDimension / 2f - inset,
                    style = Stroke(1.dp.toPx()),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // Text sizes scale with the stamp's dp number read as sp. At 72dp the value is 21.6sp
            // on a 23.04sp line, and the caption is 10.8sp on 12.24sp. At 60dp the caption would
            // be 9sp, so the floor raises it to 10sp.
            Text(
                value,
                color = color,
                fontSize = (size.value * 0.30f).sp,
                fontWeight = FontWeight.Bold,
                lineHeight = (size.value * 0.32f).sp,
            )
            // The explicit fontSize and lineHeight take precedence over those in labelSmall.
            Text(
                caption,
                color = color,
                fontSize = (size.value * 0.15f).coerceAtLeast(10f).sp,
                style = MaterialTheme.typography.labelSmall,
                lineHeight = (size.value * 0.17f).coerceAtLeast(11f).sp,
            )
        }
    }
}

/**
 * An ink underline drawn as a loose curved stroke below the host
 * content, revealed left to right as `reveal` goes 0→1.
 */
fun Modifier.inkUnderline(
    color: Color,
    reveal: Float = 1f,
    thickness: Dp = 3.dp,
    gap: Dp = 2.dp,
): Modifier = drawWithContent {
    // The content is drawn first, so the stroke lies on top of it wherever they overlap.
    drawContent()
    if (reveal <= 0f) return@drawWithContent
    // The baseline sits gap below the bounds. The two quadratic segments wander between about
    // 1.5dp above and 1.8dp below it, joining at 62% of the width.
    val y = size.height + gap.toPx()
    val path = Path().apply {
        moveTo(0f, y + 1.dp.toPx())
        quadraticTo(size.width * 0.35f, y - 1.5.dp.toPx(), size.width * 0.62f, y + 0.5.dp.toPx())
        quadraticTo(size.width * 0.85f, y + 1.8.dp.toPx(), size.width, y - 0.5.dp.toPx())
    }
    // The reveal is clamped to 0..1. On a 200px-wide host with reveal 0.5, the clip's right edge
    // is 100px plus pad. Any reveal above 0 therefore already shows the first pad pixels of the
    // stroke.
    val clip = reveal.coerceIn(0f, 1f)
    // the clip reaches past the stroke ends, above the top edge and below the
    // bounds so the round caps and the underline itself are not cut off
    val pad = thickness.toPx()
    val extra = 16.dp.toPx()
    withTransform({
        clipRect(-pad, -pad, size.width * clip + pad, size.height + extra, ClipOp.Intersect)
    }) {
        drawPath(
            path,
            color,
            style = Stroke(width = thickness.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * Drives an [inkUnderline] reveal: animates 0→1 when [shown], back to 0
 * otherwise.
 */
@Composable
fun rememberUnderlineReveal(shown: Boolean): Float {
    // animateFloatAsState starts each new target from the current value, so toggling mid-animation
    // reverses smoothly. The 180ms duration goes through motionDuration.
    val value by animateFloatAsState(
        targetValue = if (shown) 1f else 0f,
        animationSpec = tween(motionDuration(180), easing = TordetiaEase),
        label = "underline",
    )
    return value
}

/**
 * DrawnCheck – a hand-drawn check that draws itself left to right when
 * checked. Under reduced motion it appears complete at once.
 */
@Composable
fun DrawnCheck(
    checked: Boolean,
    color: Color,
    modifier: Modifier = Modifier,
    size: Dp = 16.dp,
    stroke: Dp = 2.2.dp,
) {
    val reduced = LocalReducedMotion.current
    // With no remember key, the Animatable survives recomposition. Its start value comes from
    // checked at first composition, so a check that starts checked appears complete without
    // animating.
    val progress = remember { Animatable(if (checked) 1f else 0f) }
    // The effect restarts whenever checked or reduced changes, cancelling any running animateTo.
    LaunchedEffect(checked, reduced) {
        when {
            // Unchecking snaps to 0 with no reverse animation. When checked, not reduced and
            // already at 1, no branch runs.
            !checked -> progress.snapTo(0f)
            reduced -> progress.snapTo(1f)
            // The 280ms duration is used as given, not passed through motionDuration.
            progress.value < 1f -> progress.animateTo(1f, tween(280, easing = TordetiaEase))
        }
    }
    // A single PathMeasure is reused, and setPath rebinds it to the freshly built tick on every
    // draw.
    val measure = remember { PathMeasure() }
    Canvas(modifier.size(size)) {
        // progress.value is read inside the draw lambda, so each animation frame triggers a redraw
        // rather than a recomposition.
        if (progress.value <= 0f) return@Canvas
        val w = this.size.width
        val h = this.size.height
        // The tick is built in fractions of the canvas: a short stroke down to (0.40w, 0.84h),
        // then a longer one up to (0.92w, 0.14h).
        val tick = Path().apply {
            moveTo(w * 0.12f, h * 0.55f)
            quadraticTo(w * 0.28f, h * 0.66f, w * 0.40f, h * 0.84f)
            quadraticTo(w * 0.58f, h * 0.42f, w * 0.92f, h * 0.14f)
        }
        measure.setPath(tick, false)
        val drawn = Path()
        // The segment is taken by arc length. Progress 0.5 draws the first half of the measured
        // curve from the left end, and startWithMoveTo begins the segment with its own moveTo.
        measure.getSegment(0f, measure.length * progress.value, drawn, true)
        drawPath(
            drawn,
            color,
            style = Stroke(width = stroke.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
}

/**
 * The ink dash: a short [inkUnderline] stroke on its own, revealed by
 * [reveal].
 */
@Composable
fun InkDash(
    reveal: Float,
    modifier: Modifier = Modifier,
    width: Dp = 44.dp,
    color: Color = MaterialTheme.colorScheme.primary,
) {
    // With a 3dp-high box and a -3dp gap, the baseline lands at y = 0. The stroke wobbles around
    // the box's top edge, and because this Box does not clip, the parts drawn beyond its bounds
    // still show.
    Box(
        modifier
            .size(width, 3.dp)
            .inkUnderline(color, reveal, thickness = 3.dp, gap = (-3).dp)
    )
}
