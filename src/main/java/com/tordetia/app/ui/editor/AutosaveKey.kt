package com.tordetia.app.ui.editor

/** Structural content fingerprint: changes when saveable note data changes. */
internal data class AutosaveKey(
    val title: String,
    val text: String,
    val spansHash: String,
    val geomHash: String,
    val connectorsHash: String,
    val strokesHash: String,
)
