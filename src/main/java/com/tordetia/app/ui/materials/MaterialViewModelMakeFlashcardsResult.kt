package com.tordetia.app.ui.materials

import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.memory.MaterialsRepository
import com.tordetia.app.ui.theme.notebookColors

/**
 * Focus is trimmed, and the deck count wraps over notebookColors: with 4 colours, decks = 5 gets
 * colour 1.
 */
private suspend fun MaterialViewModel.makeFlashcardsResult(
    doc: MemoryDocument,
    want: Int,
    decks: Int,
): Result<MaterialsRepository.DeckResult> =
    repo.makeFlashcards(
        doc, selected, want, focus.trim(), decks % notebookColors.size, progress,
    )
