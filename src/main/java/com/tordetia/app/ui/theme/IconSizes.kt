package com.tordetia.app.ui.theme

import androidx.compose.ui.unit.dp

/** Named icon sizes. */
object IconSizes {
    /** 20dp — compact icon size. */
    val compact = 20.dp

    /** 24dp — app-bar / toolbar icon size. */
    val bar = 24.dp
}
