package com.tordetia.app.ui.materials

import com.tordetia.app.data.db.MaterialQuestion
import com.tordetia.app.data.memory.MaterialStudy

private suspend fun MaterialViewModel.markResult(question: MaterialQuestion): Result<MaterialStudy.Marking> {
    // A question that was never attempted is marked against an empty answer.
    val s = attempts[question.id].orEmpty()
    return repo.mark(question, s) { have, of -> markProgress = have to of }
}
