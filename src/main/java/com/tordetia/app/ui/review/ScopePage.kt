package com.tordetia.app.ui.review

/**
 * With [hasText], a page of 79 chars counts as having no text.
 */
data class ScopePage(val id: String, val title: String, val chars: Int) {
    /** True when the page has at least 80 characters of text. */
    val hasText: Boolean get() = chars >= 80
}
