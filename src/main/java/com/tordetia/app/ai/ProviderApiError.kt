/*
 * Decoded error details: message and type, each defaulting to null when absent from the input.
 */
package com.tordetia.app.ai

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ProviderApiError(val message: String? = null, @SerialName("type") val type: String? = null)
