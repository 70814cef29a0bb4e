package com.tordetia.app.ui.editor

import androidx.compose.ui.input.key.KeyEvent

/**
 * Always returns false, so no key event is consumed and each passes on.
 */
private val IgnoreAllKeys: (KeyEvent) -> Boolean = { false }
