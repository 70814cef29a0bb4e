package com.tordetia.app.data.sync

import kotlinx.serialization.Serializable

/**
 * Serialized form of a notebook in a backup.
 */
@Serializable
data class BackupNotebook(
    val id: String,
    val name: String,
    val colorIndex: Int,
    val position: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
)
