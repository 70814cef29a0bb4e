package com.tordetia.app.ui.editor

import kotlinx.coroutines.delay

/** Wait before persist() runs for a changed autosave key. */
private const val AUTOSAVE_QUIET_MS = 600L

internal suspend fun EditorViewModel.autosaveAfterDelay(key: AutosaveKey) {
    // Nothing changed since the baseline, so there is nothing to write.
    if (key == baselineKey) return
    // persist runs only if this coroutine survives the 600 ms wait.
    delay(AUTOSAVE_QUIET_MS)
    persist()
}
