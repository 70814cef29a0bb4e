/*
 * Tests InkWords, which groups ink strokes into lines and words and judges recognised text. The
 * strokes are two-point boxes built by stroke(). Clustering must order lines top to bottom and
 * words left to right, fold a small mark such as an i-dot into the word below it, and skip strokes
 * with no points.
 */
package com.tordetia.app.ink

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class InkWordsTest {
    /** A stroke from (x, y) to (x + w, y + h). */
    private fun stroke(x: Float, y: Float, w: Float = 20f, h: Float = 30f) =
        InkStroke(listOf(InkPoint(x, y, 0), InkPoint(x + w, y + h, 1)))

    @Test
    fun clustersLinesAndWordsInReadingOrder() {
        val dot = stroke(12f, 96f, 2f, 2f) // the dot of an "i", above its line's letters
        val strokes = listOf(
            stroke(200f, 100f), stroke(10f, 100f), dot, stroke(35f, 105f), // line 0: two words
            stroke(10f, 160f), // line 1
        )
        val words = InkWords.cluster(strokes)
        assertEquals(listOf(0 to 0, 0 to 1, 1 to 0), words.map { it.line to it.index })
        assertEquals(setOf(strokes[1], dot, strokes[3]), words[0].strokes.toSet())
        // Bounds are minX, minY, maxX and maxY over the first four strokes: x runs from 10 to 200
        // + 20, and y from the dot's 96 to 105 + 30.
        assertContentEquals(floatArrayOf(10f, 96f, 220f, 135f), InkWords.bounds(strokes.take(4)))
        assertTrue(InkWords.cluster(listOf(InkStroke(emptyList()))).isEmpty())
    }

    @Test
    fun judgesTokensAndWordsTheMessage() {
        assertTrue(InkWords.isIntelligible("x²"))
        assertTrue(InkWords.isIntelligible("="))
        assertFalse(InkWords.isIntelligible("\uFFFD\uFFFD"))
        // readableTokens splits on spaces and drops the token made of a replacement character.
        assertEquals(listOf("a", "+", "b"), InkWords.readableTokens(" a + \uFFFD b "))

        // Two strokes side by side at the top and one 80 units lower give three words on two
        // lines.
        val words = InkWords.cluster(listOf(stroke(0f, 0f), stroke(100f, 0f), stroke(0f, 80f)))
        assertEquals(
            "Couldn't read 1 of 3 words on line 2. They're outlined: write them again or erase them.",
            InkWords.unreadableMessage(words.filter { it.line == 1 }, 3, 2),
        )
        // When every word on the page is unreadable, the message switches to a general one.
        assertTrue(InkWords.unreadableMessage(words, 3, 2).startsWith("Couldn't read this handwriting"))
    }
}
