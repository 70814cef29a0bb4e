/*
 * Defines the string routes of the navigation graph: fixed destinations are constants, and
 * destinations that need an identifier are built by helpers that append it to a prefix.
 */
package com.tordetia.app.ui.navigation

/** Route symbols for the Tordetia navigation graph. */
object Routes {
    const val ONBOARDING: String = "onboarding"
    const val HOME: String = "home"
    const val REVIEW: String = "review"
    const val PROGRESS: String = "progress"
    const val NOTEBOOKS: String = "notebooks"
    const val SEARCH: String = "search"
    const val GRAPH: String = "graph"
    const val SETTINGS: String = "settings"
    const val TRASH: String = "trash"
    const val MATERIALS: String = "materials"
    const val ANALYTICS: String = "analytics"
    const val ACHIEVEMENTS: String = "achievements"
    const val STUDY: String = "study"
    const val FLASHCARDS: String = "flashcards"
    const val STYLE_GALLERY: String = "style-gallery"
    const val GOALS: String = "goals"

    /**
     * Each builder joins its prefix and the id with a slash and inserts the id unencoded; for
     * example, notebook("42") returns "notebook/42", and flashcardsDeck("d1") returns
     * "flashcards/d1", which extends the FLASHCARDS constant.
     */
    fun notebook(id: String): String = "notebook/$id"
    fun section(id: String): String = "section/$id"
    fun page(id: String): String = "page/$id"
    fun typeDoc(id: String): String = "typedoc/$id"
    fun material(id: String): String = "material/$id"
    fun flashcardsDeck(deckId: String): String = "flashcards/$deckId"
}
