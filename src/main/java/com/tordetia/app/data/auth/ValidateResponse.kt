package com.tordetia.app.data.auth

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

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

/**
 * Reads validate_tordetia_key's answer: an object, or a one-element array of one. Anything else
 * (empty, not JSON, another shape) gives null, which the caller reads as "can't tell".
 */
internal fun parseValidationBody(body: String): ValidateResponse? = runCatching {
    val element = VALIDATION_JSON.parseToJsonElement(body)
    val obj = when (element) {
        is JsonObject -> element
        is JsonArray -> element.singleOrNull() as? JsonObject
        else -> null
    } ?: return@runCatching null
    VALIDATION_JSON.decodeFromJsonElement(ValidateResponse.serializer(), obj)
}.getOrNull()

private val VALIDATION_JSON = Json { ignoreUnknownKeys = true }
