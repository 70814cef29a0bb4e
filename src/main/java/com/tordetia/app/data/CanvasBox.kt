package com.tordetia.app.data

import androidx.compose.runtime.Immutable
import com.tordetia.app.ink.InkStroke
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * A freely placed text block living on a file's canvas. Boxes can be toggled between
 * [minimized] and full size with their preserved [fullWidth] × [fullHeight].
 */
@Serializable
@Immutable
data class CanvasBox(
    val id: String = UUID.randomUUID().toString(),
    val x: Float = 20f,
    val y: Float = 20f,
    val width: Float = 250f,
    val height: Float = 56f,
    val spans: List<TextSpan>,
    val embed: Embed? = null,
    /** Optional per-object border color, as a hex string. */
    val borderColorHex: String? = null,
    /** When true, the box is shown minimized. */
    val minimized: Boolean = false,
    /** Full-size dimensions remembered across a minimize/expand toggle. */
    val fullWidth: Float? = null,
    val fullHeight: Float? = null,
    /** Shape used while the box is minimized. */
    val minimizedShape: MinimizedShape = MinimizedShape.SQUARE,
) {
    companion object {
        private val json = Json {
            // Unknown keys are skipped rather than failing, so fields this class lacks do not push
            // a body into the text fallback.
            ignoreUnknownKeys = true
            // Every field is written, including defaults such as x = 20, so saved boxes keep their
            // values even if a default changes later.
            encodeDefaults = true
        }

        /** Versioned canvas body: boxes plus the connectors and ink drawn around them. */
        @Serializable
        private data class CanvasBodyV2(
            val boxes: List<CanvasBox> = emptyList(),
            val connectors: List<CanvasConnector> = emptyList(),
            val strokes: List<InkStroke> = emptyList(),
        )

        /** Everything restored from a canvas body at once. */
        @Serializable
        data class CanvasContent(
            val boxes: List<CanvasBox>,
            val connectors: List<CanvasConnector>,
            val strokes: List<InkStroke> = emptyList(),
        )

        /** Oldest format: a box holding a single plain `text` field. */
        @Serializable
        private data class OldCanvasBox(
            val id: String = UUID.randomUUID().toString(),
            val x: Float = 20f,
            val y: Float = 20f,
            val width: Float = 250f,
            val height: Float = 56f,
            val text: String = "",
        )

        fun serialize(
            boxes: List<CanvasBox>,
            connectors: List<CanvasConnector> = emptyList(),
            strokes: List<InkStroke> = emptyList(),
        ): String =
            json.encodeToString(CanvasBodyV2.serializer(), CanvasBodyV2(boxes, connectors, strokes))

        /** Boxes only — see [deserializeContent] for the connectors as well. */
        fun deserialize(body: String): List<CanvasBox> = deserializeContent(body).boxes

        /**
         * Restores boxes, connectors and strokes, accepting both the current V2 format and the
         * legacy formats (bare box list, or the oldest `text`-field list). Anything else is
         * kept as the text of a single box.
         */
        fun deserializeContent(body: String): CanvasContent {
            // A blank body yields an empty canvas, not a box holding whitespace.
            if (body.isBlank()) return CanvasContent(emptyList(), emptyList())
            // A non-empty result, or any JSON object, is taken as the current format;
            // anything else falls through to the legacy decoders.
            try {
                val decoded = json.decodeFromString(CanvasBodyV2.serializer(), body)
                // An object such as "{}" decodes to an all-empty body; the "{" check returns it as
                // an empty canvas instead of letting it reach the fallback and become a box whose
                // text is "{}".
                if (decoded.boxes.isNotEmpty() || decoded.connectors.isNotEmpty() || decoded.strokes.isNotEmpty() ||
                    body.trimStart().startsWith("{")
                ) {
                    return CanvasContent(decoded.boxes, decoded.connectors, decoded.strokes)
                }
            } catch (_: Exception) {
            }
            try {
                // This must run before the oldest-format decoder, because that one also accepts
                // current boxes and would drop their spans. Oldest lists fail here since `spans`
                // has no default.
                val boxes = json.decodeFromString(ListSerializer(CanvasBox.serializer()), body)
                return CanvasContent(boxes, emptyList())
            } catch (_: Exception) {
            }
            try {
                val old = json.decodeFromString(ListSerializer(OldCanvasBox.serializer()), body)
                // Position and size carry over, and the text becomes one span. Entries without an
                // id get a new random id on every load.
                return CanvasContent(old.map {
                    CanvasBox(
                        id = it.id, x = it.x, y = it.y, width = it.width, height = it.height,
                        spans = listOf(TextSpan(it.text)),
                    )
                }, emptyList())
            } catch (_: Exception) {
            }
            // Any body no format accepts is kept whole as the text of one box at the default
            // position.
            return CanvasContent(listOf(CanvasBox(spans = listOf(TextSpan(body)))), emptyList())
        }
    }
}
