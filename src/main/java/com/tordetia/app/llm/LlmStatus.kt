package com.tordetia.app.llm

/** Observable state of the on-device LLM. */
sealed interface LlmStatus {
    /** This device can't run the on-device tier at all. */
    data object Unsupported : LlmStatus
    /** Supported but no model installed yet — the user can download one. */
    data object Idle : LlmStatus
    /** A model artifact is being downloaded. */
    data class Downloading(val modelId: String, val downloadedBytes: Long, val totalBytes: Long) : LlmStatus
    /** A model is installed but not yet loaded into the engine. */
    data class Loading(val modelId: String) : LlmStatus
    /** Engine is loaded and ready to generate. */
    data class Ready(val modelId: String) : LlmStatus
    /** A download or engine-load failed. */
    data class Failed(val message: String) : LlmStatus
}
