package com.tordetia.app.llm

/**
 * The on-device AI preferences as [LlmStore] reads them: the switch, the user's pick, the most
 * recent download (with its checksum) and every downloaded id.
 */
data class LlmSettings(
    val enabled: Boolean,
    val selectedModelId: String,
    val downloadedModelId: String?,
    val downloadedSha256: String?,
    val downloadedIds: Set<String> = emptySet(),
    val autoDownloadDone: Boolean = false,
)
