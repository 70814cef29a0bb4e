package com.tordetia.app.ui.achievements

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * contentDescription is null, so accessibility services skip the icon; any label must come from
 * the enclosing control.
 */
internal object ComposableSingletonsAchievementsScreenKt {
    // Close icon tinted with the surface-variant content color.
    val closeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
