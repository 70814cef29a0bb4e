package com.tordetia.app.ui.trash

/**
 * A trash entry: the name to show plus the action to run once purging is confirmed.
 */
internal data class PurgeTarget(
    val name: String,
    val onConfirm: () -> Unit,
)
