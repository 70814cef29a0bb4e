package com.tordetia.app.data.auth

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys still decode, and a missing valid reads as false.
 */
@Serializable
data class ValidateResponse(
    val valid: Boolean = false,
    val user_id: String? = null,
    val email: String? = null,
    val display_name: String? = null,
)
