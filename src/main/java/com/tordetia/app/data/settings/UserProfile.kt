package com.tordetia.app.data.settings

/** The user's profile. */
data class UserProfile(
    val displayName: String,
    val avatar: String,
    val email: String,
    val education: String,
    val authToken: String,
    val refreshToken: String,
    val onboardingComplete: Boolean,
) {
    /** True when either the auth token or the refresh token is non-blank. */
    val signedIn: Boolean get() = authToken.isNotBlank() || refreshToken.isNotBlank()
}
