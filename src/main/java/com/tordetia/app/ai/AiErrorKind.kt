package com.tordetia.app.ai

/** Classification of why an AI call failed, used to pick a user-facing message. */
enum class AiErrorKind {
    /** No API key is configured. */
    NOT_CONFIGURED,

    /** The key is invalid or rejected. */
    AUTH,

    /** The key lacks permission for this request. */
    FORBIDDEN,

    /** Wrong URL/endpoint, or the configured model does not exist. */
    NOT_FOUND,

    /** The request was malformed. */
    BAD_REQUEST,

    /** Quota or rate limit exceeded. */
    RATE_LIMIT,

    /** The provider is temporarily unavailable. */
    SERVER,

    /** Could not reach the server or the request timed out. */
    NETWORK,

    /** The model returned no usable output. */
    EMPTY,

    /** Anything else. */
    UNEXPECTED,
}
