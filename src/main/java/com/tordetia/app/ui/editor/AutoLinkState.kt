/*
 * Closed set of states: idle, loading, a previewed text, or an error message.
 */
package com.tordetia.app.ui.editor

sealed interface AutoLinkState {
    data object Idle : AutoLinkState
    data object Loading : AutoLinkState
    data class Preview(val text: String) : AutoLinkState
    data class Error(val message: String) : AutoLinkState
}
