package com.tordetia.app.data

/**
 * A request to apply [action] to the text box identified by [boxId].
 */
data class FormatRequest(
    val boxId: String,
    val action: FormatAction,
)
