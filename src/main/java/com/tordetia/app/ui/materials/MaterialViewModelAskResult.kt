package com.tordetia.app.ui.materials

import com.tordetia.app.data.db.MemoryDocument
import com.tordetia.app.data.memory.MaterialsRepository

/**
 * The scope and question go to the repository as given, untrimmed.
 */
private suspend fun MaterialViewModel.askResult(
    doc: MemoryDocument,
    scope: Set<Int>,
    q: String,
): Result<MaterialsRepository.AskResult> = repo.ask(doc, scope, q)
