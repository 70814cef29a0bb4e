/*
 * Passes the has-pen choice unchanged to the app's settings object, which saves it.
 */
package com.tordetia.app.ui.settings

import com.tordetia.app.TordetiaApp

/** Persists the has-pen setting. */
internal suspend fun savePenSetting(app: TordetiaApp, hasPen: Boolean) {
    app.settings.saveHasPen(hasPen)
}
