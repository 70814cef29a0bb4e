/*
 * Wraps an optional error object, left null when the input has none.
 */
package com.tordetia.app.ai

import kotlinx.serialization.Serializable

@Serializable
internal data class ProviderErrorEnvelope(val error: ProviderApiError? = null)
