/*
 * Sends one piece of text with a system prompt to an OpenAI-compatible chat completions endpoint
 * and returns the trimmed reply as a Result. elevate takes a single snapshot of the settings,
 * picks the bearer token, builds a two-message JSON request and runs it through OkHttp via the
 * suspending await bridge. Non-2xx responses go through httpError, which adds any message that
 * parseProviderErrorBody pulls from the body. IOExceptions become network failures, and bad or
 * empty replies become unexpected or empty failures.
 */
package com.tordetia.app.ai

import com.tordetia.app.data.settings.SettingsRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.serialization.builtins.ListSerializer

/**
 * [AiProvider] backed by any OpenAI-compatible chat completions endpoint.
 *
 * Request: `POST {baseUrl}/chat/completions`. Authorization and Content-Type
 * headers on every request.
 * Response: `choices[0].message.content`.
 */
class HttpAiProvider(
    private val settingsRepository: SettingsRepository,
    /** Supplies the bearer token used when no personal API key is configured; may return null. */
    private val proxyTokenProvider: suspend () -> String? = { null },
) : AiProvider {

    // The connect and read limits apply to single phases, while callTimeout caps the whole
    // exchange at 150 seconds, including the time spent reading the body.
    private val client = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .callTimeout(150, TimeUnit.SECONDS)
        .build()

    override suspend fun elevate(
        text: String,
        systemPrompt: String,
        model: String?,
        maxOutputTokens: Int?,
    ): Result<String> = withContext(Dispatchers.IO) {
        if (text.isBlank()) {
            // Blank input fails at once, before settings are read or any request is made.
            return@withContext Result.failure(AiException.badRequest("Nothing to elevate yet — write something first."))
        }

        // first() takes the current settings once, so changes made while the call runs do not
        // affect it.
        val settings = settingsRepository.settings.first()
        val baseUrl = settings.baseUrl.trim().trimEnd('/')
        // When the base URL matches this fixed endpoint, compared without trailing slashes and
        // ignoring case, the stored API key is ignored and the proxy token is used.
        val usingProxy = baseUrl.equals("https://backend.example/functions/v1/elevate".trimEnd('/'), ignoreCase = true)
        // A key under a non-proxy base URL is used as the bearer; otherwise the
        // bearer comes from the proxy token provider.
        val personalKey = if (usingProxy) "" else settings.apiKey.trim()
        // Example: a custom base URL with a blank key falls back to the proxy token. If that is
        // null, bearer is empty and the check below returns notConfigured.
        val bearer = if (personalKey.isNotBlank()) personalKey else proxyTokenProvider()?.trim().orEmpty()
        // A non-blank model argument overrides the model stored in settings.
        val selectedModel = (model?.trim()?.takeIf { it.isNotBlank() } ?: settings.model.trim())

        // If any of the three values is blank, no request is sent.
        if (baseUrl.isBlank() || bearer.isBlank() || selectedModel.isBlank()) {
            return@withContext Result.failure(
                AiException.notConfigured(
                    "AI isn't ready — download an on-device model in Settings → On-device AI, " +
                        "or set your own cloud provider under developer options.",
                ),
            )
        }

        val payload = ChatRequest(
            model = selectedModel,
            messages = listOf(
                // A trailing "/think" directive is stripped from the system prompt.
                ChatMessage(
                    role = "system",
                    content = systemPrompt.trimEnd().removeSuffix(AiProvider.THINK).trimEnd(),
                ),
                ChatMessage(role = "user", content = text),
            ),
        )
        val body = JSON.encodeToString(ChatRequest.serializer(), payload).toRequestBody(JSON_MEDIA)

        val request = Request.Builder()
            .url("$baseUrl/chat/completions")
            .header("Authorization", "Bearer $bearer")
            .header("Content-Type", "application/json")
            .post(body)
            .build()

        try {
            // use closes the response on every path, including the early returns inside the block.
            client.newCall(request).await().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // ownKey tells httpError whether the personal key was the bearer, which
                    // decides the wording of the 401 and 403 messages.
                    return@withContext Result.failure(httpError(response.code, responseBody, personalKey.isNotBlank()))
                }
                // Malformed JSON or wrongly typed fields give null here and become an unexpected
                // failure. Unknown fields are ignored.
                val parsed = runCatching {
                    JSON.decodeFromString(ChatResponse.serializer(), responseBody)
                }.getOrNull() ?: return@withContext Result.failure(
                    AiException.unexpected("Couldn't parse the AI response."),
                )
                // Only the first choice is read. Trimming means a whitespace-only reply counts as
                // empty.
                val content = parsed.choices
                    .firstOrNull()
                    ?.message
                    ?.content
                    ?.trim()
                if (content.isNullOrEmpty()) {
                    Result.failure(AiException.empty("The AI returned an empty response. Try again."))
                } else {
                    Result.success(content)
                }
            }
        } catch (e: IOException) {
            // OkHttp timeouts are IOExceptions too, so they also end up here as network failures.
            Result.failure(
                AiException.network("Network error — check your connection and the Base URL.", e),
            )
        }
    }

    /** Bridges an OkHttp [Call] to a suspending call that throws on IO failure. */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled before it resumed, the response is closed so it
                // is not leaked.
                cont.resume(response) { _, _, _ -> runCatching { response.close() } }
            }

            override fun onFailure(call: Call, e: IOException) {
                // Failures that arrive after cancellation are dropped because the continuation has
                // already ended.
                if (!cont.isCancelled) cont.resumeWithException(e)
            }
        })
        // Cancelling the waiting coroutine also cancels the HTTP call.
        cont.invokeOnCancellation { runCatching { cancel() } }
    }

    // Maps an HTTP status to an AiException kind and a user-facing message, then appends the
    // provider's own error text when the body contains one.
    private fun httpError(code: Int, body: String, ownKey: Boolean): AiException {
        val detail = parseProviderErrorBody(body)
        val base = when (code) {
            // Without a personal key the messages don't point at the user's own key.
            401 -> AiException.auth(
                if (ownKey) {
                    "Authentication failed — check your AI API key in Settings."
                } else {
                    "The cloud AI service refused this device — on-device AI still works; " +
                        "you can also set your own provider key in Settings."
                },
            )
            403 -> AiException.forbidden(
                if (ownKey) {
                    "Your AI provider refused the request — check your API key and its permissions."
                } else {
                    "The AI service refused this request — this is a service problem, not your " +
                        "account. Trying another model…"
                },
            )
            404 -> AiException.notFound("Endpoint not found — check the Base URL in Settings.")
            400 -> AiException.badRequest("The provider rejected the request (400).")
            429 -> AiException.rateLimit(
                "Rate limited — the free-tier quota for this model is used up. Trying another model…",
            )
            in 500..599 -> AiException.server(code, "The AI provider had a server error ($code). Try again shortly.")
            else -> AiException.unexpected("Request failed ($code).")
        }
        // Example: a 429 response with body {"error":{"message":"quota exceeded"}} keeps the
        // rateLimit kind and gets the message "Rate limited — … (quota exceeded)", with base
        // passed as the third argument.
        return if (detail != null) AiException(base.kind, "${base.message} (${detail})", base) else base
    }

    @Serializable
    private data class ChatRequest(
        val model: String,
        val messages: List<ChatMessage>,
        val stream: Boolean = false,
    )

    @Serializable
    private data class ChatMessage(
        val role: String,
        val content: String,
    )

    // The default lets a body with no choices parse. It then reaches the empty-response failure.
    @Serializable
    private data class ChatResponse(
        val choices: List<Choice> = emptyList(),
    )

    // A choice with no message also yields the empty-response failure.
    @Serializable
    private data class Choice(
        val message: ChatMessage? = null,
    )

    companion object {
        /**
         * ignoreUnknownKeys lets extra provider fields pass through the four small models without
         * causing a parse error.
         */
        private val JSON = Json { ignoreUnknownKeys = true }
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    }
}

/**
 * Pulls a human-readable message out of a provider error response body shaped as
 * `{"error": {"message": "..."}}` or as a JSON array of such objects.
 *
 * Returns null when the body is empty, does not parse, or carries no non-blank message.
 */
internal fun parseProviderErrorBody(responseBody: String): String? {
    val body = responseBody.trim()
    // Empty or whitespace-only bodies give null without any parse attempt.
    if (body.isEmpty()) return null
    val json = Json { ignoreUnknownKeys = true }
    // A single error object.
    runCatching { json.decodeFromString(ProviderErrorEnvelope.serializer(), body) }
        .getOrNull()?.error?.message?.let { return it.takeIf(String::isNotBlank) }
    // An error array: the first entry is used.
    if (body.startsWith("[")) {
        // This is tried only for bodies that start with "["; such bodies fail the single-object
        // parse above and fall through to here.
        runCatching { json.decodeFromString(ListSerializer(ProviderErrorEnvelope.serializer()), body) }
            .getOrNull()?.firstOrNull()?.error?.message?.let { return it.takeIf(String::isNotBlank) }
    }
    // Reached when neither shape parses or neither carries a message.
    return null
}
