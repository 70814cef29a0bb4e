package com.tordetia.app.ui.editor

/** Which view of the section is showing. */
enum class SectionView {
    THUMBNAILS, PAGES;

    /**
     * Unlike valueOf, an unrecognised stored name never throws here.
     */
    companion object {
        /** Matched by enum name, falling back to [THUMBNAILS]. */
        fun fromStorage(raw: String): SectionView = entries.firstOrNull { it.name == raw } ?: THUMBNAILS
    }
}
