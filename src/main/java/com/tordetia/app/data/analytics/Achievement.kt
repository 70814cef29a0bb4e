/*
 * Holds one achievement's display text, unlock flag and clamped progress fraction.
 */
package com.tordetia.app.data.analytics

data class Achievement(
    val id: String,
    val title: String,
    val description: String,
    val icon: String,
    val unlocked: Boolean,
    val progress: Float,
    val progressText: String
)
