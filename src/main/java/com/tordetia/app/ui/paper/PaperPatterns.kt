package com.tordetia.app.ui.paper

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Square graph paper: [minor] lines every [cell] in both directions, with every
 * [majorEvery]-th line drawn in [major] instead.
 */
fun Modifier.graphPaper(
    minor: Color,
    major: Color,
    cell: Dp = 12.dp,
    majorEvery: Int = 5,
): Modifier = drawBehind {
    drawGrid(minor, major, cell.toPx(), majorEvery)
}

/**
 * Ruled paper. Draws [rule] horizontal lines every [spacing], starting at [top] and
 * stopping [bottomInset] above the bottom edge. Optionally draws a single vertical
 * [margin] line at x = [marginAt].
 */
fun Modifier.ruledPaper(
    rule: Color,
    spacing: Dp = 24.dp,
    top: Dp = spacing,
    /** Space held above the bottom edge that no rule is drawn into. */
    bottomInset: Dp = 0.dp,
    margin: Color? = null,
    marginAt: Dp = 40.dp,
): Modifier = drawBehind {
    val step = spacing.toPx()
    val startY = top.toPx()
    val endY = size.height - bottomInset.toPx()
    drawRules(rule, step, startY, endY)
    if (margin != null) {
        val x = marginAt.toPx()
        drawLine(margin, Offset(x, 0f), Offset(x, size.height), 1.dp.toPx())
    }
}

fun DrawScope.drawRules(rule: Color, step: Float, top: Float, bottom: Float, left: Float = 0f, right: Float = size.width) {
    if (step <= 0f) return
    val w = 1.dp.toPx()
    var y = top
    // The bound is inclusive, so a rule landing exactly on bottom is drawn. A top below bottom
    // draws nothing.
    while (y <= bottom) {
        drawLine(rule, Offset(left, y), Offset(right, y), w)
        y += step
    }
}

/** Lines are aligned so that one vertical and one horizontal line pass through [origin]. */
fun DrawScope.drawGrid(minor: Color, major: Color, step: Float, majorEvery: Int, origin: Offset = Offset.Zero) {
    // Returning on a step of one pixel or less also keeps a zero or negative step from looping
    // forever.
    if (step <= 1f) return
    val minW = 1.dp.toPx()
    val majW = 1.dp.toPx()
    // vertical
    var i = 0
    run {
        // Kotlin's % keeps the dividend's sign, so a negative origin is shifted into [0, step):
        // origin.x = -30 with step = 12 gives -6, then 6.
        var x = (origin.x % step)
        if (x < 0f) x += step
        while (x <= size.width) {
            // Major lines are counted from the first line drawn, not from origin. A majorEvery of
            // zero or less gives no major lines and avoids a modulo by zero.
            val isMajor = majorEvery > 0 && (i % majorEvery == 0)
            drawLine(
                if (isMajor) major else minor,
                Offset(x, 0f), Offset(x, size.height),
                if (isMajor) majW else minW,
            )
            x += step
            i++
        }
    }
    // horizontal
    i = 0
    var y = (origin.y % step)
    if (y < 0f) y += step
    while (y <= size.height) {
        val isMajor = majorEvery > 0 && (i % majorEvery == 0)
        drawLine(
            if (isMajor) major else minor,
            Offset(0f, y), Offset(size.width, y),
            if (isMajor) majW else minW,
        )
        y += step
        i++
    }
}
