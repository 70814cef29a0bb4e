package com.tordetia.app.data

import androidx.compose.runtime.Immutable
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * A line between two canvas boxes. The endpoints are box ids.
 */
@Immutable
@Serializable
data class CanvasConnector(
    val id: String = UUID.randomUUID().toString(),
    val fromBoxId: String,
    val toBoxId: String,
    /** Optional line colour as a hex string. */
    val colorHex: String? = null,
)
