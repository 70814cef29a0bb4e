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

class PageStackItemContent(
    private val items: List<Page>,
    private val reorder: PageReorderState,
    private val shown: List<Page>,
    private val currentPageId: String?,
    private val onOpenPage: (String) -> Unit,
    private val placement: TweenSpec<IntOffset>
) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val page = items[index]
        val isDragging = reorder.draggingId == page.id
        val isCurrent = page.id == currentPageId
        // Remembered on onOpenPage and page, so the click lambda is rebuilt only when either
        // changes.
        val onClick = remember(onOpenPage, page) { { onOpenPage(page.id) } }
        // The dragged page skips the placement animation so it tracks the drag instead of
        // tweening.
        val itemMod =
            if (isDragging) {
                // The dragged page is drawn above the others and follows the drag offset.
                Modifier
                    .zIndex(1f)
                    .graphicsLayer(
                        remember<GraphicsLayerScope.() -> Unit>(reorder) { { translationY = reorder.translation } }
                    )
            } else {
                // animateItem is a LazyItemScope member, so it needs the scope receiver; fades
                // stay off and only placement animates.
                with(scope) {
                    Modifier.animateItem(
                        fadeInSpec = null,
                        placementSpec = placement,
                        fadeOutSpec = null
                    )
                }
            }
        FullPage(
            page = page,
            index = index + 1,
            total = shown.size,
            isCurrent = isCurrent,
            isDragging = isDragging,
            onClick = onClick,
            modifier = itemMod
        )
    }
}
