package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A question/answer card, scheduled for review by [nextReviewAt]. A null [deckId] keeps the card
 * in the inbox; [sourcePageId] names the page it was made from, if any.
 */
@Immutable
@Entity(tableName = "flashcards", indices = [Index("nextReviewAt")])
data class Flashcard(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val question: String,
    val answer: String,
    val sourcePageId: String? = null,
    /** Epoch millis from which the card is due; a new card is due at once. */
    val nextReviewAt: Long = System.currentTimeMillis(),
    val intervalDays: Int = 0,
    val ease: Float = 2.5f,
    val reps: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
    val deckId: String? = null,
)
