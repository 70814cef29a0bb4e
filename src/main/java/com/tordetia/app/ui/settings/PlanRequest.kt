package com.tordetia.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A pending request to open the Plan section of Settings. */
object PlanRequest {
    /**
     * Compose state backs this flag, so composables reading it recompose whenever it changes.
     */
    var pending by mutableStateOf(false)
}
