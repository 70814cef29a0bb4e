package com.tordetia.app.ui.trash

/**
 * A trash entry: the name to show plus the action to run once purging is confirmed.
 */
private data class PurgeTarget(
    val name: String,
    val onConfirm: () -> Unit,
)
