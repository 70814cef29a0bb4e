package com.tordetia.app.data

import kotlinx.serialization.Serializable

/**
 * A file embedded in a note, referenced by [filePath].
 */
@Serializable
data class Embed(
    val kind: EmbedKind,
    /** File name. */
    val name: String,
    /** Path to the file. */
    val filePath: String,
)
