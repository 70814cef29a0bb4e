package com.tordetia.app.data

import kotlinx.serialization.Serializable

/**
 * The marker shape shown for a minimized item.
 */
@Serializable
enum class MinimizedShape { SQUARE, CIRCLE, TRIANGLE }
