package com.tordetia.app.ui.settings

import com.tordetia.app.data.auth.AuthResult
import com.tordetia.app.util.DeviceInfo

/**
 * Logs a successful sign-in with the token from [result] and the
 * device's id and model.
 */
internal suspend fun SettingsViewModel.unlockSignIn(result: AuthResult) {
    // This throws ClassCastException unless result is AuthResult.Success, so call it only after a
    // successful sign-in.
    val token = (result as AuthResult.Success).token
    authRepository.logSignin(
        token,
        DeviceInfo.id(),
        DeviceInfo.model,
        null,
        null,
        null,
    )
}
