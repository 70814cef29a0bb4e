package com.tordetia.app.ui.home

import com.tordetia.app.data.db.Deck
import com.tordetia.app.data.db.Flashcard
import com.tordetia.app.data.db.Goal
import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.db.Notebook
import com.tordetia.app.data.repo.PageInsights

/** Everything the Desk renders, gathered in one place. */
private data class DeskData(
    val loaded: Boolean,
    val notebooks: List<Notebook>,
    val insights: PageInsights,
    val documents: List<MemoryDocument>,
    val cards: List<Flashcard>,
    val decks: List<Deck>,
    val due: Int,
    val goals: List<Goal>,
    val daysOpen: List<Boolean>,
)
