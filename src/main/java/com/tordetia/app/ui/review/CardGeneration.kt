/*
 * Holds the phases of a card generation run: idle, running with step progress, done with a deck id
 * and counts, or failed.
 */
package com.tordetia.app.ui.review

/** State of a card generation run. */
sealed interface CardGeneration {
    data object Idle : CardGeneration
    data class Running(val step: Int, val total: Int, val message: String) : CardGeneration
    data class Done(val deckId: String, val cards: Int, val requested: Int) : CardGeneration
    data class Failed(val message: String) : CardGeneration
}
