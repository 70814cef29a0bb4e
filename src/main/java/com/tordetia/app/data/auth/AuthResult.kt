package com.tordetia.app.data.auth

/** The outcome of a sign-in, sign-up, refresh or reset call to the account service. */
sealed class AuthResult {
    data class Success(val token: String, val refreshToken: String, val user: AuthUser) : AuthResult()

    /** [offline] is set when the account service could not be reached at all. */
    data class Error(val message: String, val offline: Boolean = false) : AuthResult()
}
