package com.tordetia.app.data.sync

import kotlinx.serialization.Serializable

/**
 * Wire shape for a section in a backup.
 */
@Serializable
data class BackupSection(
    val id: String,
    val notebookId: String,
    val name: String,
    val position: Int,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
)
