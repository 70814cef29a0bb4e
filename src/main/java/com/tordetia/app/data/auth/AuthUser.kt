package com.tordetia.app.data.auth

/** The signed-in account as the account service describes it; missing fields read as empty. */
data class AuthUser(
    val email: String,
    val displayName: String,
    val education: String,
)
