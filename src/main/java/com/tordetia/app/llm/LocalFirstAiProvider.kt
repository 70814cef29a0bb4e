package com.tordetia.app.llm

import com.tordetia.app.ai.AiErrorKind
import com.tordetia.app.ai.AiException
import com.tordetia.app.ai.AiProvider

/**
 * Local-first decorator: when the on-device tier is enabled, run on-device and fall back to the cloud provider
 * only when the on-device attempt fails. When the on-device tier is disabled, the cloud provider is used directly.
 *
 * If local fails and the cloud has no provider configured, the local failure is surfaced.
 */
class LocalFirstAiProvider(
    private val local: AiProvider,
    private val cloud: AiProvider,
    /** Whether the on-device tier is enabled — read per call so a settings toggle takes effect live. */
    private val localEnabled: suspend () -> Boolean,
) : AiProvider {

    override suspend fun elevate(
        text: String,
        systemPrompt: String,
        model: String?,
        maxOutputTokens: Int?,
    ): Result<String> {
        // Disabled tier goes straight to the cloud, so a local error can never reach the caller.
        if (!localEnabled()) return cloud.elevate(text, systemPrompt, model, maxOutputTokens)
        val localResult = local.elevate(text, systemPrompt, model, maxOutputTokens)
        if (localResult.isSuccess) return localResult
        // Local failed: retry in the cloud with the same arguments; its success or failure is
        // returned as is.
        val cloudResult = cloud.elevate(text, systemPrompt, model, maxOutputTokens)
        // When no cloud provider is configured, keep the real local failure rather than a generic
        // "not configured" error.
        val cloudNotConfigured = (cloudResult.exceptionOrNull() as? AiException)?.kind ==
            AiErrorKind.NOT_CONFIGURED
        // Only NOT_CONFIGURED keeps the local error; any other cloud failure replaces it.
        return if (cloudNotConfigured) localResult else cloudResult
    }
}
