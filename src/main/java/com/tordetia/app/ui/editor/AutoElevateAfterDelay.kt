/*
 * Waits five seconds of quiet, then runs autoElevateQuietly on the view model.
 */
package com.tordetia.app.ui.editor

import kotlinx.coroutines.delay

private const val AUTO_ELEVATE_QUIET_MS = 5_000L

internal suspend fun EditorViewModel.autoElevateAfterDelay(pair: Pair<String, Int>) {
    delay(AUTO_ELEVATE_QUIET_MS)
    autoElevateQuietly()
}
