package com.tordetia.app.ui.editor

import androidx.compose.animation.core.TweenSpec
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.zIndex
import com.tordetia.app.data.db.Page

class ThumbnailStripItemContent(
    private val items: List<Page>,
    private val reorder: PageReorderState,
    private val currentPageId: String?,
    private val onOpenPage: (String) -> Unit,
    private val placement: TweenSpec<IntOffset>
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val page = items[index]
        val isDragging = reorder.draggingId == page.id
        val isCurrent = page.id == currentPageId
        // Remembered on onOpenPage and page, so the click lambda survives recomposition.
        val onClick = remember(onOpenPage, page) { { onOpenPage(page.id) } }
        // The strip is horizontal, so the dragged thumbnail moves along X while skipping placement
        // animation.
        val itemMod =
            if (isDragging) {
                // The dragged thumbnail is drawn above the others and follows the drag offset.
                Modifier
                    .zIndex(1f)
                    .graphicsLayer(
                        remember<GraphicsLayerScope.() -> Unit>(reorder) { { translationX = reorder.translation } }
                    )
            } else {
                // animateItem needs the LazyItemScope receiver; only placement animates, with no
                // fades.
                with(scope) {
                    Modifier.animateItem(
                        fadeInSpec = null,
                        placementSpec = placement,
                        fadeOutSpec = null
                    )
                }
            }
        ThumbnailSheet(
            page = page,
            isCurrent = isCurrent,
            isDragging = isDragging,
            onClick = onClick,
            modifier = itemMod
        )
    }
}
