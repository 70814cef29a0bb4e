package com.tordetia.app.ui.shell

/**
 * Visible only inside this file; equality compares label, detail and tone together.
 */
private data class AiState(val label: String, val detail: String, val tone: AiTone)
