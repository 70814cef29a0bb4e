package com.tordetia.app.data.db

import androidx.compose.runtime.Immutable
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * A flashcard deck.
 */
@Immutable
@Entity(tableName = "decks")
data class Deck(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val title: String = "",
    val prompt: String = "",
    val shapeName: String = "TRIANGLE",
    val colorIndex: Int = 0,
    val createdAt: Long = System.currentTimeMillis(),
)
