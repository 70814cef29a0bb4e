package com.tordetia.app.data.sync

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/** Encodes and decodes [BackupBundle]s to/from JSON text. */
object BackupCodec {
    private val json = Json {
        // Keys this class does not declare are dropped on decode instead of throwing, so bundles
        // with extra fields still load.
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    /**
     * Fields equal to their defaults, such as version 1 or empty lists, are omitted and restored
     * on decode.
     */
    fun encode(bundle: BackupBundle): String = json.encodeToString(bundle)

    /** @throws kotlinx.serialization.SerializationException if [text] is not a valid backup. */
    fun decode(text: String): BackupBundle = json.decodeFromString(text)
}
