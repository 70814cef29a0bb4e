package com.tordetia.app.llm

/**
 * One on-device GGUF model of the [LlmCatalog]: the file [file] in the Hugging Face repository
 * [repo], pinned to [revision], with its exact [sizeBytes] and, when known, its [sha256].
 *
 * The download address is built from [baseUrl], [repo], [revision] and [file]. The base resolves
 * as: `TORDETIA_MODEL_URL` env var (if it starts with "http") → default.
 */
data class LlmModel(
    val id: String,
    val name: String,
    val repo: String,
    val file: String,
    val sizeBytes: Long,
    val minRamMb: Long,
    val gated: Boolean,
    val isReasoning: Boolean = false,
    val contextWindow: Int,
    val revision: String,
    val sha256: String?,
    val baseUrl: String =
        System.getenv("TORDETIA_MODEL_URL")?.trim()?.takeIf { it.startsWith("http") } ?: DEFAULT_HOST,
) {
    /** Name of the file on disk, under `files/llm`. */
    val fileName: String get() = file

    /** Name shown to the user. */
    val displayName: String get() = name

    /** Context size the engine is loaded with. */
    val contextTokens: Int get() = contextWindow

    /** The model reasons in a thinking block that `/think` and `/no_think` switch. */
    val thinking: Boolean get() = isReasoning

    /** Address of the model file at its pinned revision. */
    val url: String get() = "${baseUrl.trimEnd('/')}/$repo/resolve/$revision/$file"

    companion object {
        const val DEFAULT_HOST = "https://huggingface.co"
    }
}
