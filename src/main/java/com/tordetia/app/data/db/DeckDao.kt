/*
 * Room DAO for decks: a live list of decks, oldest first, plus save and delete by id.
 */
package com.tordetia.app.data.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface DeckDao {
    @Query("SELECT * FROM decks ORDER BY createdAt ASC")
    fun observeAll(): Flow<List<Deck>>

    /**
     * REPLACE makes saving a deck with an existing id overwrite that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(deck: Deck)

    @Query("DELETE FROM decks WHERE id = :id")
    suspend fun deleteById(id: String)
}
