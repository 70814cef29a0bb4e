package com.tordetia.app.ui.editor.canvas

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.FilterCenterFocus
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.tordetia.app.ui.common.TooltipIconButton
import com.tordetia.app.ui.editor.EditorViewModel
import com.tordetia.app.ui.theme.paperShadow

/** How far the pan buttons shift the view, in screen pixels. */
private const val PAN_STEP_PX = 160f

/** The zoom multiplier applied by the in / out buttons. */
private const val ZOOM_STEP = 1.25f

/**
 * The viewport controls — pan arrows, zoom in / out and a "recenter" button — in
 * a compact bar. They drive [EditorViewModel.panCameraBy] and [EditorViewModel.zoomCameraAt].
 * [viewport] is the canvas size, needed to zoom about its centre.
 */
@Composable
fun CanvasControls(
    viewModel: EditorViewModel,
    viewport: IntSize,
    modifier: Modifier = Modifier,
) {
    // The canvas centre is the fixed point the zoom buttons scale about.
    val centre = Offset(viewport.width / 2f, viewport.height / 2f)
    // Both elevations are zero, so the surface colour gets no tonal tint and the only shadow is
    // the one paperShadow draws.
    Surface(
        modifier = modifier.paperShadow(12.dp),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // Pan. The deltas are the mirror image of the arrow direction: "left" passes +x, and so on.
            // Wrapped in `remember` so each button keeps a stable lambda instance across recompositions.
            CtrlButton("Pan left", Icons.AutoMirrored.Outlined.KeyboardArrowLeft, remember(viewModel) { { viewModel.panCameraBy(PAN_STEP_PX, 0f) } })
            // Up passes +y and down passes −y, so one press moves the view 160 px along that axis.
            CtrlButton("Pan up", Icons.Outlined.KeyboardArrowUp, remember(viewModel) { { viewModel.panCameraBy(0f, PAN_STEP_PX) } })
            CtrlButton("Pan down", Icons.Outlined.KeyboardArrowDown, remember(viewModel) { { viewModel.panCameraBy(0f, -PAN_STEP_PX) } })
            CtrlButton("Pan right", Icons.AutoMirrored.Outlined.KeyboardArrowRight, remember(viewModel) { { viewModel.panCameraBy(-PAN_STEP_PX, 0f) } })
            // Zoom about the canvas centre.
            CtrlButton("Zoom out", Icons.Outlined.Remove, remember(viewModel, centre) { { viewModel.zoomCameraAt(centre, 1f / ZOOM_STEP) } })
            // Zoom out uses the reciprocal, so one press each way restores the scale (1.25 × 0.8 =
            // 1.0), and two zoom-ins give 1.5625×. These lambdas are also keyed on centre, so a
            // resized canvas rebuilds them. A zero viewport before layout puts the centre at (0,
            // 0).
            CtrlButton("Zoom in", Icons.Outlined.Add, remember(viewModel, centre) { { viewModel.zoomCameraAt(centre, ZOOM_STEP) } })
            // Keyed on viewModel alone, since recentering does not use the canvas centre.
            CtrlButton("Recenter on notes", Icons.Outlined.FilterCenterFocus, remember(viewModel) { { viewModel.recenterCamera() } })
        }
    }
}

/** One canvas-control button: tooltipped icon button in the muted `onSurfaceVariant` tint. */
@Composable
private fun CtrlButton(tooltip: String, icon: ImageVector, onClick: () -> Unit) {
    // The icon passes no content description, so the tooltip string is the only text this button
    // supplies.
    TooltipIconButton(tooltip = tooltip, onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
