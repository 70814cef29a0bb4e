package com.tordetia.app.ui.materials

/** The Materials views, each with its display label. */
enum class MaterialTab(val label: String) { READ("Read"), ASK("Ask"), QUESTIONS("Questions"), FLASHCARDS("Flashcards") }
