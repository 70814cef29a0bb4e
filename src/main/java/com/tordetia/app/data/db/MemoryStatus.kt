package com.tordetia.app.data.db

/**
 * memory_documents.status values, kept as plain Strings so the stored text stays exact.
 */
object MemoryStatus {
    /**
     * These exact texts are inlined into MemoryDao queries; renaming one leaves stored rows
     * unmatched.
     */
    const val PENDING = "PENDING"
    const val PROCESSING = "PROCESSING"
    const val EXTRACTED = "EXTRACTED"
    const val READY = "READY"

    // Extraction and digest failures share this state; memory_documents.error holds the reason.
    const val FAILED = "FAILED"
}
