package com.tordetia.app.data

import kotlinx.serialization.Serializable

/**
 * Kind of an embedded file: an [IMAGE] or any other [FILE].
 */
@Serializable
enum class EmbedKind { IMAGE, FILE }
