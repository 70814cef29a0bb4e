package com.tordetia.app.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CanvasBoxFormatTest {
    private val box = CanvasBox(id = "b1", x = 5f, y = 6f, spans = listOf(TextSpan("Hi", bold = true)))

    @Test
    fun currentFormatRoundTripsBoxesAndConnectors() {
        val body = CanvasBox.serialize(listOf(box))
        val back = CanvasBox.deserializeContent(body)
        assertEquals(listOf(box), back.boxes)
        assertTrue(back.connectors.isEmpty())
    }

    @Test
    fun olderFormatsAndStrayTextAreStillRead() {
        // A bare list of current boxes.
        val bare = "[{\"id\":\"b1\",\"x\":5,\"y\":6,\"spans\":[{\"text\":\"Hi\",\"bold\":true}]}]"
        assertEquals(listOf(box), CanvasBox.deserialize(bare))
        // The oldest list of boxes with one plain text field.
        val oldest = CanvasBox.deserialize("[{\"id\":\"o\",\"x\":1,\"y\":2,\"text\":\"old note\"}]").single()
        assertEquals("o" to "old note", oldest.id to oldest.spans.single().text)
        // Anything else becomes the text of one box; blank and "{}" are empty canvases.
        assertEquals("just text", CanvasBox.deserialize("just text").single().spans.single().text)
        assertTrue(CanvasBox.deserialize("  ").isEmpty())
        assertTrue(CanvasBox.deserialize("{}").isEmpty())
    }
}
