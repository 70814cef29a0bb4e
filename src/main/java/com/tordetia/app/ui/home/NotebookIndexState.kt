package com.tordetia.app.ui.home

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Single shared instance, so every reader of open sees the same value.
 */
object NotebookIndexState {
    /** Whether the notebook index is open; it starts open. */
    var open by mutableStateOf(true)
}
