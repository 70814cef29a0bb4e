@file:JvmName("HttpAiProviderKt")

package com.tordetia.app.ai

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Pulls a human-readable message out of a provider error response body shaped as
 * `{"error": {"message": "..."}}` or as a JSON array of such objects.
 *
 * Returns null when the body is empty, does not parse, or carries no non-blank message.
 */
internal fun parseProviderErrorBody(responseBody: String): String? {
    val body = responseBody.trim()
    if (body.isEmpty()) return null
    // Unknown keys are ignored so that extra provider fields do not make decoding fail.
    val json = Json { ignoreUnknownKeys = true }
    // A single error object.
    runCatching { json.decodeFromString(ProviderErrorEnvelope.serializer(), body) }
        .getOrNull()?.error?.message?.let { return it.takeIf(String::isNotBlank) }
    // An error array: the first entry is used.
    if (body.startsWith("[")) {
        // A blank message in the object form has already returned null. Here only the first entry
        // is used, and an empty array yields null.
        runCatching { json.decodeFromString(ListSerializer(ProviderErrorEnvelope.serializer()), body) }
            .getOrNull()?.firstOrNull()?.error?.message?.let { return it.takeIf(String::isNotBlank) }
    }
    return null
}
