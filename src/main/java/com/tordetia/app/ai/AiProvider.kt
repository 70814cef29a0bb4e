package com.tordetia.app.ai

/**
 * Boundary over the text-elevation (LLM) backend.
 *
 * Failures are expressed as [AiException] (an [Exception] subtype) so [Result] captures them and
 * callers can decide whether and how to retry.
 */
interface AiProvider {
    /**
     * Converts [text] into polished, publishable prose using [systemPrompt] as the style/persona.
     *
     * [model] overrides the configured model for this single call; null uses the configured one.
     * [maxOutputTokens] overrides the output-token budget; null uses the provider's default.
     */
    suspend fun elevate(
        text: String,
        systemPrompt: String,
        model: String? = null,
        maxOutputTokens: Int? = null,
    ): Result<String>

    /**
     * Living on the interface lets callers use the marker without an instance; as a const it is
     * inlined at each use.
     */
    companion object {
        /** Model-side deliberation toggle marker. */
        const val THINK = "/think"
    }
}
