package com.tordetia.app.ui.shell

/**
 * Equality compares label, detail and tone together.
 */
internal data class AiState(val label: String, val detail: String, val tone: AiTone)
