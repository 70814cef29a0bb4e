@file:JvmName("AiExceptionKt")

package com.tordetia.app.ai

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
