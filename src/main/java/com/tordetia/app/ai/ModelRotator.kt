package com.tordetia.app.ai

/**
 * Round-robin rotation over a list of model identifiers.
 *
 * - Cycles through every model in the chain so traffic is spread evenly.
 * - [advance] is called with the attempt that succeeded, so the next request starts at the
 *   following model.
 *
 * @param chain ordered rotation chain.
 * @param initialCursor starting model index; defaults to 0.
 */
class ModelRotator(
    private val chain: List<String>,
    initialCursor: Int = 0,
) {
    /**
     * Volatile so that a cursor moved on one thread is seen by requests on other threads.
     */
    @Volatile
    private var cursor: Int = initialCursor

    /** Model id to try on the [attempt]-th try (0-based) of the current request. */
    fun candidateAt(attempt: Int): String {
        // An empty chain fails fast here, while advance simply returns.
        require(chain.isNotEmpty()) { "Model chain must not be empty." }
        return chain[(cursor + attempt) % chain.size]
    }

    /** The request succeeded on the [attempt]-th try: next request starts at the model after it. */
    fun advance(attempt: Int) {
        if (chain.isEmpty()) return
        // Example: with size 5, cursor 3 and success on attempt 2, the next cursor is (3+2+1)%5 =
        // 1.
        cursor = (cursor + attempt + 1) % chain.size
    }

    /** 0-based cursor pointing at the model the next request would try first. */
    fun current(): Int = cursor
}
