package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface FlashcardDao {
    /** Every card, soonest due first. */
    @Query("SELECT * FROM flashcards ORDER BY nextReviewAt")
    fun observeAll(): Flow<List<Flashcard>>

    /** Cards due by [now], most overdue first, at most [limit]. */
    @Query("SELECT * FROM flashcards WHERE nextReviewAt <= :now ORDER BY nextReviewAt LIMIT :limit")
    suspend fun due(now: Long = System.currentTimeMillis(), limit: Int): List<Flashcard>

    @Query("SELECT COUNT(*) FROM flashcards")
    suspend fun count(): Int

    /**
     * A card with an existing id replaces that row; review writes its new schedule this way.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(card: Flashcard)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(cards: List<Flashcard>)

    @Query("DELETE FROM flashcards WHERE deckId = :deckId")
    suspend fun deleteByDeck(deckId: String)

    @Query("SELECT * FROM flashcards WHERE id = :id")
    suspend fun getById(id: String): Flashcard?

    @Query("DELETE FROM flashcards WHERE id = :id")
    suspend fun deleteById(id: String)
}
