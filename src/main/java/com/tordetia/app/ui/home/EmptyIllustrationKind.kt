package com.tordetia.app.ui.home

/** Which scene the empty illustration plays. */
enum class EmptyIllustrationKind { NOTEBOOKS, SECTIONS, PAGES, MATERIALS, SEARCH }
