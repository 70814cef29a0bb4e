/*
 * Exercises the flashcard planner's two stages: plan turns note sources into labelled text
 * batches, each with a wanted card count, and parsePairs with curate turn model output back into
 * question-answer pairs. The checks cover batch count and card bounds, skipping sources too short
 * to use, and a round-robin merge that drops near-duplicate questions.
 */
package com.tordetia.app.data.repo

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class FlashcardPlannerTest {
    @Test
    fun planSplitsNotesIntoLabelledBatchesWithinTheCardBounds() {
        // Each body is two copies of a 440-character paragraph (22 characters × 20) joined by a
        // newline, long enough to plan, while "too short" is not.
        val para = "Forces change motion. ".repeat(20)
        val sources = (1..12).map { NoteSource("p$it", "Page $it", "$para\n$para") } + NoteSource("tiny", "Tiny", "too short")
        val batches = FlashcardPlanner.plan(sources, target = 30)
        assertTrue(batches.size in 2..FlashcardPlanner.MAX_BATCHES)
        assertTrue(batches.all { it.wanted in 2..10 && it.text.startsWith("## ") })
        assertTrue("tiny" !in batches.flatMap { it.pageIds })
        // The first batch's label joins its pages' titles with " · ", in the same order as its
        // pageIds.
        assertEquals(batches.first().pageIds.map { "Page ${it.removePrefix("p")}" }.joinToString(" · "), batches.first().label)
        assertTrue(FlashcardPlanner.plan(listOf(NoteSource("x", "", "short"))).isEmpty())
    }

    @Test
    fun parsedPairsAreCuratedRoundRobinWithoutNearDuplicates() {
        val raw = "1) **Q:** What is inertia?\nA: Resistance to change in motion.\nQ: dropped\nQ: What is mass?\n- A: Amount of matter.\nWhat unit is force? | newton"
        val pairs = FlashcardPlanner.parsePairs(raw)
        assertEquals(listOf("What is inertia?", "What is mass?", "What unit is force?"), pairs.map { it.first })
        val curated = FlashcardPlanner.curate(listOf(pairs, listOf("Explain what inertia is?" to "x", "Define momentum today" to "p = mv")))
        // Curate takes one pair from each list in turn: inertia from the first list, then "Explain
        // what inertia is?" is dropped as a near duplicate, then mass, then momentum, then force.
        assertEquals(listOf("What is inertia?", "What is mass?", "Define momentum today", "What unit is force?"), curated.map { it.first })
    }
}
