package com.tordetia.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Whether the dark palette is active; lets shadows adapt to it. */
val LocalTordetiaDark = staticCompositionLocalOf { false }

/**
 * Soft paper shadow: tinted deep blue in the light theme and black, with stronger alpha,
 * in the dark theme.
 */
@Composable
fun Modifier.paperShadow(
    elevation: Dp = 10.dp,
    shape: Shape = MaterialTheme.shapes.large,
): Modifier {
    // Outside any provider this reads the default false, so the light-theme shadow colours are
    // used.
    val dark = LocalTordetiaDark.current
    val base = if (dark) Color.Black else Color(0xFF0B2550)
    // With clip = false the shape only guides the shadow; the content itself is not cut to it.
    return shadow(
        elevation = elevation,
        shape = shape,
        clip = false,
        ambientColor = base.copy(alpha = if (dark) 0.45f else 0.12f),
        spotColor = base.copy(alpha = if (dark) 0.55f else 0.22f),
    )
}

/** Shared decelerating easing curve. */
val TordetiaEase: Easing = CubicBezierEasing(0.2f, 0.7f, 0.2f, 1f)
