@file:JvmName("SpacingKt")

package com.tordetia.app.ui.theme

import androidx.compose.ui.unit.dp

/**
 * PageGutter equals Spacing.lg. Max widths shrink from content (1280) to list (880) to reading
 * (760).
 */
val PageGutter = 24.dp
val ContentMaxWidth = 1280.dp
val ListMaxWidth = 880.dp
val ReadingMaxWidth = 760.dp
