/*
 * Defines the four tone values that AiState pairs with its label and detail.
 */
package com.tordetia.app.ui.shell

internal enum class AiTone { READY, BUSY, WAIT, OFF }
