/*
 * Builds the placeholder content shown when a list has nothing to display or is still loading.
 * EmptyState stacks a 160×120 dp illustration, a title, body text and one button in a centered
 * column. EmptyIllustration maps each EmptyIllustrationKind to a private DrawScope painter. Every
 * painter sizes its shapes as fractions of the canvas width, height or minDimension, so the
 * artwork scales with the canvas and takes its colours only from the ColorScheme it is given.
 * ListSkeleton draws placeholder rows whose bars all fade with one shared alpha value.
 */
package com.tordetia.app.ui.home

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Which empty-state illustration to render, so the empty state matches what is missing.
 */
enum class EmptyIllustrationKind { NOTEBOOKS, SECTIONS, PAGES, MATERIALS, SEARCH }

/**
 * Empty state: a Canvas-drawn illustration above a centered title, body text and
 * a single call-to-action.
 */
@Composable
fun EmptyState(
    kind: EmptyIllustrationKind,
    title: String,
    body: String,
    actionLabel: String,
    onAction: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // fillMaxWidth lets the column span its parent so that CenterHorizontally centers each child
    // across the full width.
    Column(
        modifier = modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The painters scale x by width and y by height separately, so a size with a different
        // aspect ratio stretches the artwork. Circles and stroke widths follow minDimension, so
        // they stay round and even.
        EmptyIllustration(
            kind = kind,
            modifier = Modifier.size(width = 160.dp, height = 120.dp),
        )
        Spacer(Modifier.height(16.dp))
        // TextAlign.Center centers each wrapped line of a long title, not only the text block as a
        // whole.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = body,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.height(20.dp))
        // The click goes straight to onAction, and the button has no disabled state.
        Button(
            onClick = onAction,
            shape = MaterialTheme.shapes.small,
        ) { Text(actionLabel) }
    }
}

/**
 * Restrained loading skeleton: static rounded bars in surfaceVariant that pulse
 * by alpha only — never slide. Reading as content arriving, not a progress bar.
 */
@Composable
fun ListSkeleton(rows: Int = 4, modifier: Modifier = Modifier) {
    // One transition feeds every bar in the skeleton, so all bars fade in step rather than each
    // running its own animation.
    val transition = rememberInfiniteTransition(label = "skeleton")
    // Alpha moves from 0.45 to 1 over 900 ms and then back again because of Reverse, so one full
    // pulse takes 1.8 s. The bars never fade completely out of view.
    val pulse by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(900),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "skeletonPulse",
    )
    // Bar widths are fractions of the text column, picked by row index. Row 0 gets 0.85 and 0.72 ×
    // 0.7 = 0.504. Row 4 gets 0.8 and 0.6 × 0.7 = 0.42. Row 5 starts the cycle again at 0.85.
    val widths = listOf(0.85f, 0.6f, 0.72f, 0.55f, 0.8f)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // If rows is zero or negative, repeat runs no iterations and the column is empty.
        repeat(rows) { index ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The clip comes before the background, so the fill takes the medium rounded
                // shape. The alpha also comes before it, so the fill is faded by pulse.
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(MaterialTheme.shapes.medium)
                        .alpha(pulse)
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives this column the row width left after the 40 dp square and the
                // 12 dp gap. The fillMaxWidth fractions inside are measured against that
                // remainder.
                Column(modifier = Modifier.weight(1f)) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(widths[index % widths.size])
                            .height(14.dp)
                            .clip(MaterialTheme.shapes.small)
                            .alpha(pulse)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    )
                    Spacer(Modifier.height(6.dp))
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(widths[(index + 2) % widths.size] * 0.7f)
                            .height(12.dp)
                            .clip(MaterialTheme.shapes.small)
                            .alpha(pulse)
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    )
                }
            }
        }
    }
}

// --- Illustrations ---------------------------------------------------------
// Simple vector artwork drawn with Canvas primitives, tinted only from the
// active theme's M3 color scheme.

@Composable
fun EmptyIllustration(kind: EmptyIllustrationKind, modifier: Modifier = Modifier) {
    // The colour scheme is read here in composable scope because the Canvas draw lambda is not
    // composable and cannot read MaterialTheme.
    val scheme = MaterialTheme.colorScheme
    Canvas(modifier = modifier) {
        // The when covers every enum entry, so adding a new kind will not compile until it has a
        // painter here.
        when (kind) {
            EmptyIllustrationKind.NOTEBOOKS -> drawNotebookStack(scheme)
            EmptyIllustrationKind.SECTIONS -> drawSectionTabs(scheme)
            EmptyIllustrationKind.PAGES -> drawBlankPage(scheme)
            EmptyIllustrationKind.MATERIALS -> drawUploadTray(scheme)
            EmptyIllustrationKind.SEARCH -> drawMagnifier(scheme)
        }
    }
}

// Three notebooks side by side, each with a label strip and a ruled line; the middle label is highlighted.
private fun DrawScope.drawNotebookStack(scheme: ColorScheme) {
    val w = size.width
    val h = size.height
    // All painters share this pattern: lengths are fractions of w, h or minDimension, never fixed
    // pixels.
    val radius = CornerRadius(size.minDimension * 0.05f)

    // The size of this list sets how many books are drawn, and its order sets their colours from
    // left to right.
    val fills = listOf(scheme.primaryContainer, scheme.secondaryContainer, scheme.surfaceVariant)
    val bookWidth = w * 0.2f
    val bookHeight = h * 0.68f
    // The first book spans 0.22h to 0.90h. Each later book is lifted by 0.03h, so the third spans
    // 0.16h to 0.84h.
    val baseTop = h * 0.22f
    fills.forEachIndexed { i, fill ->
        // Each book steps right and slightly up.
        val left = w * (0.17f + i * 0.235f)
        drawRoundRect(
            color = fill,
            topLeft = Offset(left, baseTop - i * 0.03f * h),
            size = Size(bookWidth, bookHeight),
            cornerRadius = radius,
        )
        // Label strip on the cover.
        drawRoundRect(
            color = if (i == 1) scheme.primary else scheme.outline,
            topLeft = Offset(left + bookWidth * 0.18f, baseTop + h * 0.1f - i * 0.03f * h),
            size = Size(bookWidth * 0.64f, h * 0.05f),
            cornerRadius = CornerRadius(size.minDimension * 0.025f),
        )
        // The ruled line uses the same 0.18 to 0.82 inset of the book width as the label strip, so
        // the two align on each cover.
        drawLine(scheme.outline, Offset(left + bookWidth * 0.18f, baseTop + h * 0.3f - i * 0.03f * h),
            Offset(left + bookWidth * 0.82f, baseTop + h * 0.3f - i * 0.03f * h),
            strokeWidth = size.minDimension * 0.03f, cap = StrokeCap.Round)
    }
}

// Two section tabs sticking out behind a page.
private fun DrawScope.drawSectionTabs(scheme: ColorScheme) {
    val w = size.width
    val h = size.height
    val ink = scheme.outline
    val idle = scheme.secondaryContainer
    val live = scheme.primary
    val live2 = scheme.tertiary
    // Shapes are drawn in call order, so each later call covers the earlier ones.
    val radius = CornerRadius(size.minDimension * 0.06f)

    // Back panel, offset behind the front page.
    drawRoundRect(
        color = idle,
        topLeft = Offset(w * 0.12f, h * 0.26f),
        size = Size(w * 0.6f, h * 0.56f),
        cornerRadius = radius,
    )
    // Two tabs above the panel.
    val tabW = w * 0.16f
    // The tabs run from 0.1h to 0.2h, and 0.2h is where the front page's top edge sits, so they
    // rest exactly on that edge.
    val tabH = h * 0.1f
    drawRoundRect(live, Offset(w * 0.22f, h * 0.1f), Size(tabW, tabH),
        CornerRadius(size.minDimension * 0.03f))
    drawRoundRect(live2, Offset(w * 0.52f, h * 0.1f), Size(tabW, tabH),
        CornerRadius(size.minDimension * 0.03f))
    // Front page drawn over the panel so the tabs read as sticking out of the card.
    drawRoundRect(
        color = scheme.surface,
        topLeft = Offset(w * 0.18f, h * 0.2f),
        size = Size(w * 0.64f, h * 0.6f),
        cornerRadius = radius,
    )
    // This repeats the front page rectangle as an outline only. The stroke is centered on the
    // edge, so half its width falls outside the fill.
    drawRoundRect(
        color = ink,
        topLeft = Offset(w * 0.18f, h * 0.2f),
        size = Size(w * 0.64f, h * 0.6f),
        cornerRadius = radius,
        style = Stroke(width = size.minDimension * 0.012f),
    )
    // Ghosted text lines on the front page.
    val lw = size.minDimension * 0.032f
    // The second line is shorter, ending at 0.6w instead of 0.74w, so the two read as a paragraph
    // ending.
    drawLine(ink, Offset(w * 0.26f, h * 0.44f), Offset(w * 0.74f, h * 0.44f),
        strokeWidth = lw, cap = StrokeCap.Round)
    drawLine(ink, Offset(w * 0.26f, h * 0.6f), Offset(w * 0.6f, h * 0.6f),
        strokeWidth = lw, cap = StrokeCap.Round)
}

// A blank page with ghosted lines and a quiet accent.
private fun DrawScope.drawBlankPage(scheme: ColorScheme) {
    val w = size.width
    val h = size.height
    val ink = scheme.outline
    val accent = scheme.primary
    val accent2 = scheme.tertiary
    val radius = CornerRadius(size.minDimension * 0.06f)

    // Page rectangle.
    drawRoundRect(
        color = scheme.surface,
        topLeft = Offset(w * 0.28f, h * 0.08f),
        size = Size(w * 0.44f, h * 0.84f),
        cornerRadius = radius,
    )
    // The page outline redraws the same rectangle as a stroke over the surface fill, in the same
    // way as the section page.
    drawRoundRect(
        color = ink,
        topLeft = Offset(w * 0.28f, h * 0.08f),
        size = Size(w * 0.44f, h * 0.84f),
        cornerRadius = radius,
        style = Stroke(width = size.minDimension * 0.012f),
    )
    val lw = size.minDimension * 0.032f
    // The three lines start at 0.35w and get shorter: the accent line ends at 0.63w, then 0.65w,
    // then 0.56w, all inside the page's 0.28w to 0.72w span.
    drawLine(accent, Offset(w * 0.35f, h * 0.26f), Offset(w * 0.63f, h * 0.26f),
        strokeWidth = lw, cap = StrokeCap.Round)
    drawLine(ink, Offset(w * 0.35f, h * 0.42f), Offset(w * 0.65f, h * 0.42f),
        strokeWidth = lw, cap = StrokeCap.Round)
    drawLine(ink, Offset(w * 0.35f, h * 0.58f), Offset(w * 0.56f, h * 0.58f),
        strokeWidth = lw, cap = StrokeCap.Round)
    // The dot sits at 0.66w, 0.74h, below the last line and inside the page's lower right corner.
    drawCircle(accent2, radius = size.minDimension * 0.035f, center = Offset(w * 0.66f, h * 0.74f))
}

// A calm upload tray: a bracket with a soft arrow over it.
private fun DrawScope.drawUploadTray(scheme: ColorScheme) {
    val w = size.width
    val h = size.height
    val ink = scheme.primary
    val ink2 = scheme.tertiary
    val tray = scheme.secondaryContainer

    // Tray as a rounded bowl.
    val radius = CornerRadius(size.minDimension * 0.06f)
    // The tray spans 0.52h to 0.84h, so the arrow stem that starts at 0.52h rises from the tray's
    // top edge.
    drawRoundRect(
        color = tray,
        topLeft = Offset(w * 0.16f, h * 0.52f),
        size = Size(w * 0.68f, h * 0.32f),
        cornerRadius = radius,
    )
    // A line at 0.68h, about halfway down the tray, gives it a rim.
    drawLine(ink, Offset(w * 0.24f, h * 0.68f), Offset(w * 0.76f, h * 0.68f),
        strokeWidth = size.minDimension * 0.035f, cap = StrokeCap.Round)
    // Upward arrow: stem plus chevron head.
    val cx = w * 0.5f
    drawLine(ink, Offset(cx, h * 0.52f), Offset(cx, h * 0.16f),
        strokeWidth = size.minDimension * 0.05f, cap = StrokeCap.Round)
    // For a 160×120 canvas, minDimension is 120, so r = 13.2 px. The chevron arms then spread
    // ±13.2 px from the tip and drop 11.88 px below it.
    val head = Path().apply {
        val r = size.minDimension * 0.11f
        moveTo(cx - r, h * 0.16f + r * 0.9f)
        lineTo(cx, h * 0.16f)
        lineTo(cx + r, h * 0.16f + r * 0.9f)
    }
    // The head path is open and stroked, not filled, so it reads as a chevron. It uses the same
    // stroke width as the stem.
    drawPath(head, ink, style = Stroke(width = size.minDimension * 0.05f, cap = StrokeCap.Round))
    // Small accent dashes either side.
    drawLine(ink2, Offset(w * 0.3f, h * 0.3f), Offset(w * 0.3f, h * 0.42f),
        strokeWidth = size.minDimension * 0.035f, cap = StrokeCap.Round)
    // The two dashes at 0.3w and 0.7w mirror each other around the stem at 0.5w.
    drawLine(ink2, Offset(w * 0.7f, h * 0.3f), Offset(w * 0.7f, h * 0.42f),
        strokeWidth = size.minDimension * 0.035f, cap = StrokeCap.Round)
}

// A magnifier over a few ghosted lines to signal calm search.
private fun DrawScope.drawMagnifier(scheme: ColorScheme) {
    val w = size.width
    val h = size.height
    val ink = scheme.outline
    val ringC = scheme.primary
    val dot = scheme.tertiary

    val lw = size.minDimension * 0.032f
    // These lines end at 0.52w and 0.44w. On a 160×120 canvas the ring's left edge is near 0.49w,
    // so the longer lines run just under the lens.
    drawLine(ink, Offset(w * 0.12f, h * 0.3f), Offset(w * 0.52f, h * 0.3f),
        strokeWidth = lw, cap = StrokeCap.Round)
    drawLine(ink, Offset(w * 0.12f, h * 0.46f), Offset(w * 0.44f, h * 0.46f),
        strokeWidth = lw, cap = StrokeCap.Round)
    drawLine(ink, Offset(w * 0.12f, h * 0.62f), Offset(w * 0.52f, h * 0.62f),
        strokeWidth = lw, cap = StrokeCap.Round)
    // Magnifier ring + angled handle.
    val center = Offset(w * 0.64f, h * 0.44f)
    val ring = size.minDimension * 0.2f
    drawCircle(ringC, radius = ring, center = center, style = Stroke(width = size.minDimension * 0.045f))
    // The handle starts at 0.7 ring along both axes, which is about 0.99 ring along the diagonal,
    // so it begins right at the ring's edge. It reaches 1.5 ring on each axis.
    drawLine(ringC, center + Offset(ring * 0.7f, ring * 0.7f),
        center + Offset(ring * 1.5f, ring * 1.5f),
        strokeWidth = size.minDimension * 0.05f, cap = StrokeCap.Round)
    // The dot is drawn last, at the ring's center, so it sits on top of everything else.
    drawCircle(dot, radius = size.minDimension * 0.035f, center = center)
}
