package com.tordetia.app.ui.materials

import com.tordetia.app.data.db.MaterialPart
import com.tordetia.app.data.db.MemoryDocument

/**
 * The key points for the given part come back as one String.
 */
private suspend fun MaterialViewModel.keyPointsResult(
    doc: MemoryDocument,
    part: MaterialPart,
): Result<String> = repo.keyPoints(doc, part)
