package com.tordetia.app.ui.editor

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.tordetia.app.TordetiaApp
import com.tordetia.app.data.CanvasBox
import com.tordetia.app.data.CanvasConnector
import com.tordetia.app.ink.InkStroke

class EditorViewModel(
    private val app: TordetiaApp,
    private val pageId: String,
) : ViewModel() {

    data class BoxDragGuide(val x: Float, val y: Float, val width: Float, val height: Float)

    val boxes: SnapshotStateList<CanvasBox> = mutableStateListOf()
    val connectors: SnapshotStateList<CanvasConnector> = mutableStateListOf()

    companion object {
        val PEN_WIDTHS = listOf(2f, 5f, 12f)
        val INK_COLORS = listOf("#202124", "#C5221F", "#A142F4", "#1967D2", "#188038")

        fun factory(app: TordetiaApp, pageId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // modelClass is ignored; this always builds an EditorViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    EditorViewModel(app, pageId) as T
            }
    }

    enum class InkTool { PEN, HIGHLIGHTER, ERASER, LASSO }

    private data class EditSnapshot(
        val title: String,
        val boxes: List<CanvasBox>,
        val connectors: List<CanvasConnector>,
        val strokes: List<InkStroke> = emptyList(),
    )

    private data class StudyTarget(
        val boxId: String,
        val snapshot: String,
        val start: Int,
        val end: Int,
    )

    // Compact fingerprint of the editable page state.
    private fun autosaveKey(
        title: String?,
        boxes: List<CanvasBox>,
        connectors: List<CanvasConnector>,
        strokes: List<InkStroke> = emptyList(),
    ): String {
        /**
         * Equal inputs always give the same key, but the 32-bit hash means two different page
         * states can share a key.
         */
        return buildString {
            // A null title is written as "null".
            append(title).append('\n')
            // Only span text enters the key, so changes to other span fields do not alter it.
            append(boxes.joinToString("\n") { b -> b.spans.joinToString("|") { it.text } })
                .append('\n')
            append(boxes.joinToString("\n") { "${it.x},${it.y},${it.width},${it.height}" })
                .append('\n')
            append(
                connectors.joinToString("\n") {
                    "${it.id}:${it.fromBoxId}:${it.toBoxId}:${it.colorHex ?: "-"}"
                }
            ).append('\n')
            append(
                strokes.joinToString("\n") {
                    // Only point count and end points are kept, so moving interior points with the
                    // same count and ends leaves the key unchanged; an empty stroke gives "null".
                    val first = it.points.firstOrNull()
                    val last = it.points.lastOrNull()
                    "${it.points.size}:${first?.x},${first?.y}:${last?.x},${last?.y}:" +
                        "${it.colorHex ?: "-"}:${it.widthDp}"
                }
            )
        }.hashCode().toString()
    }

}
