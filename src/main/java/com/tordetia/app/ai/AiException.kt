package com.tordetia.app.ai

import java.io.IOException

/**
 * A failed AI request, typed on [kind] so callers can (a) show a message that matches what actually
 * went wrong and (b) decide whether a retry could help at all.
 *
 * Extends [IOException] so it is caught by I/O error handling and can travel inside a `Result`.
 */
class AiException(
    val kind: AiErrorKind,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause) {

    /** Whether retrying or failing over to another model could plausibly succeed. */
    val retryable: Boolean get() = kind.isRetryable

    /**
     * Each factory fixes the kind, and retryability follows from the kind alone, so callers never
     * set it separately.
     */
    companion object {
        fun notConfigured(message: String) = AiException(AiErrorKind.NOT_CONFIGURED, message)
        fun auth(message: String) = AiException(AiErrorKind.AUTH, message)
        fun forbidden(message: String) = AiException(AiErrorKind.FORBIDDEN, message)
        fun notFound(message: String) = AiException(AiErrorKind.NOT_FOUND, message)
        fun badRequest(message: String) = AiException(AiErrorKind.BAD_REQUEST, message)
        fun rateLimit(message: String) = AiException(AiErrorKind.RATE_LIMIT, message)
        fun server(code: Int, message: String) = AiException(AiErrorKind.SERVER, message)
        /**
         * This is the only factory that accepts a cause, which keeps the underlying I/O or timeout
         * exception in the chain.
         */
        fun network(message: String, cause: Throwable? = null) =
            AiException(AiErrorKind.NETWORK, message, cause)
        fun empty(message: String) = AiException(AiErrorKind.EMPTY, message)
        fun unexpected(message: String) = AiException(AiErrorKind.UNEXPECTED, message)
    }
}

/**
 * Whether a failure of this kind is worth retrying — or failing over to a different model.
 * The non-retryable kinds are ones where repeating the exact same request is guaranteed to fail again.
 */
val AiErrorKind.isRetryable: Boolean
    get() = when (this) {
        // Only these three stop failover; RATE_LIMIT, NOT_FOUND and every other kind allow it.
        AiErrorKind.NOT_CONFIGURED,
        AiErrorKind.AUTH,
        AiErrorKind.BAD_REQUEST -> false
        else -> true
    }
