package com.tordetia.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.tordetia.app.ui.common.LocalReducedMotion

/** Reads the Reduce motion setting, live. */
@Composable fun rememberReducedMotion(): Boolean = LocalReducedMotion.current

/**
 * Resolves a transition duration. With motion on it returns [defaultMs] kept within 120..200 ms; with reduce motion it
 * returns 0.
 */
@Composable
fun motionMs(defaultMs: Int = 150): Int =
    if (rememberReducedMotion()) {
        // Reduce motion overrides any requested duration, so transitions become instant.
        0
    } else {
        // For example, 100 becomes 120 and 300 becomes 200.
        defaultMs.coerceIn(120, 200)
    }

/** Hover lift; currently leaves the modifier unchanged. */
fun Modifier.hoverLift(): Modifier = this
