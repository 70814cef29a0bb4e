/*
 * Gives Compose a Shape whose outline is the folderTabPath drawn over the full layout size.
 */
package com.tordetia.app.ui.paper

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** Folder-tab outline built from folderTabPath. */
internal object FolderTabShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val w = size.width
        val h = size.height
        // Slope and radius are fixed dp converted to pixels, so the tab looks the same at any
        // screen density.
        val slope = with(density) { 12.dp.toPx() }
        val radius = with(density) { 8.dp.toPx() }
        return Outline.Generic(folderTabPath(w, h, slope, radius))
    }
}
