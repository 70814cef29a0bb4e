package com.tordetia.app.data.auth

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Minimal JWT payload decode; the signature is not checked here, only the claims are read. */
object Jwt {
    /**
     * Any failure, such as no second segment, bad Base64 or a non-object JSON payload, is caught
     * and gives null.
     */
    private fun claims(token: String): JsonObject? = runCatching {
        val part = token.split('.')[1]
        // Uses the URL-safe alphabet, and the decoder accepts payloads with or without padding.
        val decoded = Base64.getUrlDecoder().decode(part)
        Json.parseToJsonElement(decoded.toString(Charsets.UTF_8)).jsonObject
    }.getOrNull()

    fun subject(token: String): String? = claims(token)?.get("sub")?.jsonPrimitive?.contentOrNull

    /** `exp` claim as epoch millis, or null if absent/unparseable. */
    fun expiresAt(token: String): Long? =
        claims(token)?.get("exp")?.jsonPrimitive?.longOrNull?.times(1000)
}
