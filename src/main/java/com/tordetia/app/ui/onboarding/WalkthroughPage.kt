package com.tordetia.app.ui.onboarding

/**
 * Data class: pages with identical fields are equal and hash alike.
 */
data class WalkthroughPage(
    val title: String,
    val headline: String,
    val body: String,
    val kind: IllustrationKind,
)
