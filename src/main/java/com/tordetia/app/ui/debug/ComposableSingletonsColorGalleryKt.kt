package com.tordetia.app.ui.debug

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import com.tordetia.app.ui.theme.Spacing
import com.tordetia.app.ui.theme.notebookColors

/**
 * Swatch labels use the zero-based index from forEachIndexed, so the first colour reads "notebook
 * 0". An empty notebookColors leaves the row empty.
 */
internal object ComposableSingletonsColorGalleryKt {
  // One swatch per notebook colour.

  val flowRowLambda: @Composable FlowRowScope.() -> Unit = {
    notebookColors.forEachIndexed { i, c -> Swatch("notebook ${i}", c) }
  }

  // Notebook colour swatches in a wrapping row.

  val galleryLambda: @Composable () -> Unit = {
    FlowRow(horizontalArrangement =
        Arrangement.spacedBy(Spacing.sm), verticalArrangement =
        Arrangement.spacedBy(Spacing.sm), content =
        ComposableSingletonsColorGalleryKt.flowRowLambda)
  }
}
