package com.tordetia.app.ui.paper

/** Document types, each with a short tag label. */
enum class DocKind(val tag: String) { PDF("PDF"), SLIDES("PPT"), WORD("DOC"), TEXT("TXT") }
