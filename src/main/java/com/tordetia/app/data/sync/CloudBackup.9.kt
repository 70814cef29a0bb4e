package com.tordetia.app.data.sync

import kotlinx.serialization.Serializable

class CloudBackup {
    companion object

    /**
     * size stays null when the response omits it.
     */
    @Serializable
    private data class StorageMeta(
        val size: Long? = null
    )

    /**
     * Every field defaults to null, so missing keys still decode.
     */
    @Serializable
    private data class StorageError(
        val statusCode: String? = null,
        val error: String? = null,
        val message: String? = null
    )
}
