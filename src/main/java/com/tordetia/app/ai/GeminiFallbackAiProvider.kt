package com.tordetia.app.ai

import com.tordetia.app.data.settings.SettingsRepository
import kotlinx.coroutines.flow.first

/**
 * Decorator that adds Gemini model rotation on top of [HttpAiProvider], which does all transport.
 *
 *  - Only engages for the Gemini endpoint or the elevate proxy; any other endpoint is passed
 *    through untouched with the caller's [model].
 *  - Round-robins the model chain via [ModelRotator] so traffic is spread across models.
 *  - Fails over to the next model on retryable failures; stops immediately on a failure where a
 *    different model cannot help (see [isRetryable]).
 */
class GeminiFallbackAiProvider(
    private val delegate: HttpAiProvider,
    private val settingsRepository: SettingsRepository,
) : AiProvider {

    /**
     * One rotator per provider instance, so every call through this instance shares and moves the
     * same cursor.
     */
    private val rotator = ModelRotator(CHAIN)

    override suspend fun elevate(
        text: String,
        systemPrompt: String,
        model: String?,
        maxOutputTokens: Int?,
    ): Result<String> {
        // Settings are read on every call, so an endpoint change applies from the next request.
        val settings = settingsRepository.settings.first()
        // Trimming whitespace and trailing slashes and ignoring case lets a value like
        // ".../openai/" match the canonical URL.
        val isGemini = settings.baseUrl.trim().trimEnd('/')
            .equals(GEMINI_BASE_URL, ignoreCase = true) ||
            settings.baseUrl.trim().trimEnd('/')
            .equals("https://backend.example/functions/v1/elevate".trimEnd('/'), ignoreCase = true)

        // Any other endpoint is passed straight through to the delegate.
        if (!isGemini) return delegate.elevate(text, systemPrompt, model, maxOutputTokens)

        var lastError: AiException? = null
        // At most one attempt per model. With 5 models and the cursor at 3, the order is indexes
        // 3, 4, 0, 1, 2.
        repeat(CHAIN.size) { attempt ->
            val candidate = rotator.candidateAt(attempt)
            val result = delegate.elevate(text, systemPrompt, candidate, maxOutputTokens)
            if (result.isSuccess) {
                // The cursor moves only on success, to just past the model that answered.
                rotator.advance(attempt) // spread load for the next request
                return result
            }
            val error = result.exceptionOrNull()
            // A different model sometimes clears a transient / per-model issue (over capacity, 5xx…).
            if (error is AiException && !error.retryable) return result // won't improve → fail now
            // Non-AiException failures become UNEXPECTED, which is retryable, so failover
            // continues.
            lastError = error as? AiException ?: AiException.unexpected(error?.message ?: "Unknown AI failure.")
        }
        // Reached only when every model failed; the last model's error is the one reported.
        return Result.failure(lastError ?: AiException.unexpected("All models failed."))
    }

    companion object {
        /** Canonical Google Gemini OpenAI-compatible base URL (no trailing slash). */
        const val GEMINI_BASE_URL = "https://generativelanguage.googleapis.com/v1beta/openai"

        /** The models rotated through, in order. */
        val CHAIN = listOf(
            "gemini-3.6-flash",
            "gemini-3.5-flash",
            "gemini-3.5-flash-lite",
            "gemini-3.1-flash-lite",
            "gemini-3.1-pro-preview",
        )
    }
}
