package com.tordetia.app.ui.editor

import com.tordetia.app.data.TextSpan

/**
 * What the page navigator shows for one page: its [spans], whether [spans] was [truncated], and
 * whether the page is [handwritten].
 */
internal data class PagePreview(val spans: List<TextSpan>, val truncated: Boolean, val handwritten: Boolean)
