/*
 * Builds rounded card surfaces for shared UI: a static bordered panel, a clickable card whose fill
 * and border animate with its interaction state, and a small tinted icon box. The clickable card
 * routes its click, hover, press and focus events through one remembered interaction source. It
 * derives target colors from that state and animates toward them with a single shared duration and
 * easing.
 */
package com.tordetia.app.ui.common

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.tordetia.app.ui.theme.TordetiaEase
import com.tordetia.app.ui.theme.LocalPaperColors
import com.tordetia.app.ui.theme.Spacing

/**
 * Non-interactive surface tile with a hairline paper-line border and the
 * theme's large shape.
 */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    padding: Dp = Spacing.md,
    color: Color = MaterialTheme.colorScheme.surface,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Clipping comes before the background so the fill follows the large shape's corners, and the
    // border uses the same shape. Padding is applied last so content sits inside the border rather
    // than under it.
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.large)
            .background(color)
            .border(1.dp, LocalPaperColors.current.paperLine, MaterialTheme.shapes.large)
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Interactive tile. Hover shifts to a faint primary tint,
 *  press darkens to a stronger tint, keyboard focus turns the border primary. */
@Composable
fun InteractiveCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    padding: Dp = Spacing.md + 4.dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // This single remembered source is passed to clickable below and is also read by the three
    // state collectors, so the flags track that clickable's own events. Without remember, each
    // recomposition would create a fresh source and lose hover and press state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsKeyboardFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()

    val background = MaterialTheme.colorScheme.surface
    val hoverTint = MaterialTheme.colorScheme.primaryContainer
    val duration = motionDuration(Motion.HOVER)
    // Press is checked before hover, so a pressed card shows the 75% tint even while hovered,
    // while hover alone gives 45%. compositeOver flattens the tint onto the opaque surface, so the
    // animation moves between solid colors.
    val targetBg = when {
        pressed -> hoverTint.copy(alpha = .75f).compositeOver(background)
        hovered -> hoverTint.copy(alpha = .45f).compositeOver(background)
        else -> background
    }
    val animBg by animateColorAsState(
        targetValue = targetBg,
        animationSpec = tween(duration, easing = TordetiaEase),
        label = "cardBg",
    )
    // Keyboard focus outranks hover, giving a full primary border instead of a 45% one. Both
    // border colors animate with the same tween as the background.
    val targetBorder = when {
        isFocused -> MaterialTheme.colorScheme.primary
        hovered -> MaterialTheme.colorScheme.primary.copy(alpha = .45f)
        else -> LocalPaperColors.current.paperLine
    }
    val animBorder by animateColorAsState(
        targetValue = targetBorder,
        animationSpec = tween(duration, easing = TordetiaEase),
        label = "cardBorder",
    )
    // Unlike the colors, the width is not animated and switches between 1 and 2 dp as soon as
    // focus changes.
    val borderWidth = if (isFocused) 2.dp else 1.dp

    // indication = null turns off the default press indication, so feedback comes only from the
    // animated fill and border. Padding follows clickable, so the whole padded area responds to
    // clicks.
    Column(
        modifier = modifier
            .clip(MaterialTheme.shapes.large)
            .background(animBg)
            .border(borderWidth, animBorder, MaterialTheme.shapes.large)
            .handCursor()
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(padding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/** Small rounded icon box; the icon fills half of its size. */
@Composable
fun IconTile(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    color: Color? = null,
) {
    // The background is drawn with the medium shape instead of clipping, and the icon is centered
    // inside it.
    Box(
        modifier = modifier
            .size(size)
            .background(MaterialTheme.colorScheme.primaryContainer, MaterialTheme.shapes.medium),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the box size, for example 20 dp with the 40 dp default. A null color
        // falls back to the theme primary.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.5f),
            tint = color ?: MaterialTheme.colorScheme.primary,
        )
    }
}
