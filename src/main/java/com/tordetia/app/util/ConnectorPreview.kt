package com.tordetia.app.util

import androidx.compose.ui.geometry.Offset

/** In-progress connector drag from box [fromBoxId] to the world-space point [toWorld]. */
data class ConnectorPreview(
    val fromBoxId: String,
    val toWorld: Offset,
)
