package com.tordetia.app.ui.materials

import com.tordetia.app.data.db.MemoryDocument

/**
 * Reads selected and progress from the view model at the moment of the call.
 */
private suspend fun MaterialViewModel.generateQuestionsResult(
    doc: MemoryDocument,
    want: Int,
): Result<Int> = repo.generateQuestions(doc, selected, want, progress)
