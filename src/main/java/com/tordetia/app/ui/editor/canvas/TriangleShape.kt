/*
 * Supplies a Compose Shape whose outline is an upward-pointing triangle stretched to fill whatever
 * bounds it receives, the same for either layout direction.
 */
package com.tordetia.app.ui.editor.canvas

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

internal object TriangleShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        val path = Path().apply {
            // Apex at top centre; for a 40x20 size the corners are (20,0), (40,20) and (0,20).
            moveTo(size.width / 2f, 0f)
            lineTo(size.width, size.height)
            lineTo(0f, size.height)
            close()
        }
        return Outline.Generic(path)
    }
}
