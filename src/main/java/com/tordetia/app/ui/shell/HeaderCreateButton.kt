/*
 * Draws a plus icon inside a tooltip icon button and reuses the tooltip text as the icon's content
 * description, so accessibility services read the same label that the tooltip shows.
 */
package com.tordetia.app.ui.shell

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.tordetia.app.ui.common.TooltipIconButton

/**
 * The header's create control: a `+` icon button with [tooltip] as its tooltip and content
 * description.
 */
@Composable
fun HeaderCreateButton(
    tooltip: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    TooltipIconButton(tooltip = tooltip, onClick = onClick, modifier = modifier) {
        // The tint comes from the theme's onSurfaceVariant color, so the icon follows the active
        // color scheme.
        Icon(
            Icons.Outlined.Add,
            contentDescription = tooltip,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
